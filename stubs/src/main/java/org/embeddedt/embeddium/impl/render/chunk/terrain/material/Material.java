// Stand-in for Embeddium's class org.embeddedt.embeddium.impl.render.chunk.terrain.material.Material: the render
// pass and flags a quad's vertices are written with.
package org.embeddedt.embeddium.impl.render.chunk.terrain.material;

public class Material {
}
