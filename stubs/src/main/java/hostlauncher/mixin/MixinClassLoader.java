// The host launcher's class loader (set as the system class loader, as the game's launcher sets its own): it
// defines the stand-in host's classes, the mod's classes and the stand-ins of other mods' classes the mod's mixins
// target (AI Reborn's) itself, handing each class's bytes to Mixin's transformer first, so that the mod's mixins are
// woven into the classes they target. Everything else (the JDK, Mixin, ASM and the other libraries) it leaves to its
// parent.
package hostlauncher.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class MixinClassLoader extends ClassLoader {
    private static final List<String> OWN = List.of("net.minecraft.", "com.mojang.", "net.neoforged.", "org.embeddedt.",
            "net.mcreator.", "hostlauncher.", "com.modperfai.");

    static {
        registerAsParallelCapable();
    }

    private volatile IMixinTransformer transformer;
    private final java.util.Set<String> woven = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final java.util.Map<String, java.util.Set<String>> applied = new java.util.concurrent.ConcurrentHashMap<>();

    public MixinClassLoader(ClassLoader parent) {
        super(parent);
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    /** The classes whose bytes Mixin changed, by name, sorted. */
    java.util.SortedSet<String> woven() {
        return new java.util.TreeSet<>(woven);
    }

    /** The targets each mixin was applied to so far, by the mixin's class name. */
    java.util.Map<String, java.util.Set<String>> applied() {
        return applied;
    }

    /** Reads which mixins a woven class holds: Mixin marks what it merged, and the class implements accessor mixins. */
    private void recordApplied(String target, byte[] bytes) {
        org.objectweb.asm.tree.ClassNode node = new org.objectweb.asm.tree.ClassNode();
        new org.objectweb.asm.ClassReader(bytes).accept(node, org.objectweb.asm.ClassReader.SKIP_CODE);
        java.util.List<java.util.List<org.objectweb.asm.tree.AnnotationNode>> annotations = new java.util.ArrayList<>();
        node.methods.forEach(method -> annotations.add(method.visibleAnnotations));
        node.fields.forEach(field -> annotations.add(field.visibleAnnotations));
        java.util.Set<String> mixins = new java.util.HashSet<>();
        node.interfaces.forEach(type -> mixins.add(type.replace('/', '.')));
        for (java.util.List<org.objectweb.asm.tree.AnnotationNode> list : annotations) {
            for (org.objectweb.asm.tree.AnnotationNode annotation : list == null ? java.util.List.<org.objectweb.asm.tree.AnnotationNode>of() : list) {
                if (annotation.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;")) {
                    mixins.add((String) annotation.values.get(annotation.values.indexOf("mixin") + 1));
                }
            }
        }
        mixins.forEach(mixin -> applied.computeIfAbsent(mixin, key -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(target));
    }

    static boolean isOwn(String name) {
        return !name.startsWith("hostlauncher.mixin.") && OWN.stream().anyMatch(name::startsWith);
    }

    /** The class file of a class, as the class path holds it. */
    byte[] classBytes(String name) throws IOException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isOwn(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes;
                try {
                    bytes = classBytes(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                IMixinTransformer active = transformer;
                if (active != null) {
                    byte[] original = bytes;
                    bytes = active.transformClassBytes(name, name, bytes);
                    if (bytes != original) {
                        woven.add(name);
                        recordApplied(name, bytes);
                    }
                }
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }
}
