// Stand-in for Minecraft's class net.minecraft.client.Screenshot: saves the frame as a PNG; this host has no frame
// buffer to read, so each grab reports the game's failure message and writes no file.
package net.minecraft.client;

import java.io.File;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.network.chat.Component;

public class Screenshot {
    public static void grab(File gameDirectory, String screenshotName, RenderTarget buffer, Consumer<Component> messageConsumer) {
        messageConsumer.accept(Component.translatable("screenshot.failure"));
    }
}
