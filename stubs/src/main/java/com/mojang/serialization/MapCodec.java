// Stand-in for Mojang's class com.mojang.serialization.MapCodec: here it only remembers how the block it
// describes is made from its properties.
package com.mojang.serialization;

import java.util.function.Function;

public class MapCodec<A> {
    private final Function<?, A> factory;

    public MapCodec(Function<?, A> factory) {
        this.factory = factory;
    }
}
