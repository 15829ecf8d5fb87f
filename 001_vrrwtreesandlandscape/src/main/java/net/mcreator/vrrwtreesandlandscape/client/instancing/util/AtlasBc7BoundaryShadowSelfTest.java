/*
 * Runs AtlasBc7UploadPipeline's boundary-shadow self-test from the command line and prints OK once
 * that call returns without throwing.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.util;

/**
 * Headless verification for boundary-block reconstruction.
 */
public final class AtlasBc7BoundaryShadowSelfTest {
    private AtlasBc7BoundaryShadowSelfTest() {
    }

    public static void main(String[] args) {
        AtlasBc7UploadPipeline.boundaryShadowSelfTest();
        System.out.println("AtlasBc7BoundaryShadowSelfTest: OK");
    }
}
