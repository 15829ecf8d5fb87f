/*
 * Holds only a private logger and a private constructor, so the class cannot be instantiated and
 * performs no work.
 */
package net.mcreator.vrrwtreesandlandscape.client.parallax;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 共享Atlas绑定钩子（视差遮蔽映射功能的一部分）
 * 
 * 当前没有任何行为，仅作为占位类存在。
 */
public final class ParallaxBindingHook {
    private static final Logger LOGGER = LoggerFactory.getLogger("ParallaxBinding");
    private ParallaxBindingHook() {}
}
