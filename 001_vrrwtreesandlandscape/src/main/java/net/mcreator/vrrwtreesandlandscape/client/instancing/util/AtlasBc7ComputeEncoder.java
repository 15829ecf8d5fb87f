/*
 * Compresses RGBA8 texture regions to BC7 on the GPU with an OpenGL 4.3 compute shader, then
 * uploads the blocks into a bound GL_TEXTURE_2D level without a round trip through the CPU.
 * createVerified builds the program, uniforms, two storage buffers and a transparent clear tile,
 * then encodes a known pattern and reads it back before handing the encoder out. Callers size and
 * clear a level with allocateAndClear, then fill regions with encodeAndUpload; both reuse the
 * output storage buffer as the pixel unpack source. finishInitialAtlas shrinks the staging buffers
 * and frees the clear tile, after which only encodeAndUpload still works. Each GL-touching method
 * saves and restores the bindings it changes.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.util;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;

/**
 * BC7 mode-6/mode-5 encoder using one compute thread per 4×4 block.
 */
final class AtlasBc7ComputeEncoder implements AutoCloseable {
	/**
	 * Threads per work group on each axis; must match local_size_x/y in SHADER, because dispatch
	 * counts are derived from it.
	 */
	private static final int LOCAL_SIZE = 8;
	/**
	 * Edge length in texels of the transparent clear tile: 2048 / 4 = 512 blocks per side, so
	 * 262144 blocks of 16 bytes, 4 MiB. Larger levels are cleared tile by tile.
	 */
	private static final int CLEAR_TILE_TEXELS = 2048;
	/**
	 * Storage-buffer binding points, equal to binding=0 and binding=1 in SHADER.
	 */
	private static final int INPUT_BINDING = 0;
	private static final int OUTPUT_BINDING = 1;
	private final int program;
	private final int widthUniform;
	private final int heightUniform;
	private final int blocksXUniform;
	private final int inputBuffer;
	private final int outputBuffer;
	/**
	 * Transparent BC7 blocks used to clear new levels; null after finishInitialAtlas or close.
	 */
	private ByteBuffer transparentTile;
	/**
	 * Bytes currently allocated in each staging buffer; zero at first, so the first request always
	 * allocates.
	 */
	private long inputCapacity;
	private long outputCapacity;
	private boolean closed;

	/**
	 * Any Throwable, such as LWJGL finding no capabilities on the calling thread, counts as
	 * unsupported.
	 */
	static boolean supported() {
		try {
			GLCapabilities caps = GL.getCapabilities();
			return caps.OpenGL43;
		} catch (Throwable unavailable) {
			return false;
		}
	}

	/**
	 * Returns 0 when compute is unavailable or the query fails, so callers can treat 0 as "no
	 * usable storage buffer".
	 */
	static long maximumSsboBytes() {
		if (!supported())
			return 0L;
		try {
			return GL32C.glGetInteger64(GL43C.GL_MAX_SHADER_STORAGE_BLOCK_SIZE);
		} catch (Throwable unavailable) {
			return 0L;
		}
	}

	/**
	 * The valid flag makes the finally block close the encoder only when selfTest throws; a
	 * returned encoder has passed the round trip.
	 */
	static AtlasBc7ComputeEncoder createVerified() {
		AtlasBc7ComputeEncoder encoder = new AtlasBc7ComputeEncoder();
		boolean valid = false;
		try {
			encoder.selfTest();
			valid = true;
			return encoder;
		} finally {
			if (!valid)
				encoder.close();
		}
	}

	/**
	 * compileProgram runs outside the try because it cleans up after itself. If any later step
	 * throws, the catch frees the tile, buffers and program made so far and rethrows; the final
	 * fields are assigned only after every step succeeds.
	 */
	private AtlasBc7ComputeEncoder() {
		int createdProgram = compileProgram();
		int createdInput = 0;
		int createdOutput = 0;
		ByteBuffer createdTile = null;
		try {
			int createdWidthUniform = requiredUniform(createdProgram, "uWidth");
			int createdHeightUniform = requiredUniform(createdProgram, "uHeight");
			int createdBlocksXUniform = requiredUniform(createdProgram, "uBlocksX");
			createdInput = GL15C.glGenBuffers();
			createdOutput = GL15C.glGenBuffers();
			if (createdInput == 0 || createdOutput == 0)
				throw new IllegalStateException("Unable to allocate BC7 compute staging buffers");
			int blocks = (CLEAR_TILE_TEXELS / 4) * (CLEAR_TILE_TEXELS / 4);
			createdTile = MemoryUtil.memCalloc(blocks * 16);
			// memCalloc leaves every byte zero; setting only the first byte of each block to 0x40
			// puts its lowest set bit at position 6, which selects BC7 mode 6. With zero
			// endpoints, p-bits and indices, every texel decodes to (0,0,0,0), which selfTest
			// checks exactly.
			for (int offset = 0; offset < createdTile.capacity(); offset += 16)
				createdTile.put(offset, (byte) 0x40);
			this.program = createdProgram;
			this.widthUniform = createdWidthUniform;
			this.heightUniform = createdHeightUniform;
			this.blocksXUniform = createdBlocksXUniform;
			this.inputBuffer = createdInput;
			this.outputBuffer = createdOutput;
			this.transparentTile = createdTile;
		} catch (Throwable failure) {
			if (createdTile != null)
				MemoryUtil.memFree(createdTile);
			if (createdInput != 0)
				GL15C.glDeleteBuffers(createdInput);
			if (createdOutput != 0)
				GL15C.glDeleteBuffers(createdOutput);
			GL20C.glDeleteProgram(createdProgram);
			throw failure;
		}
	}

	/**
	 * Allocates a BPTC level of the given size on the texture bound to target, then overwrites it
	 * with transparent blocks. Every clear-tile block is identical, so each tile upload reads from
	 * offset 0. Example: 3000x1000 gives tiles at x=0 (2048 wide) and x=2048 (952 wide) in one row
	 * 1000 high. Throws once finishInitialAtlas has freed the tile.
	 */
	void allocateAndClear(int target, int level, int width, int height) {
		requireOpen();
		if (transparentTile == null)
			throw new IllegalStateException("Direct BC7 clear tile already retired");
		long levelBytes = AtlasTextureStoragePolicy.bc7Bytes(width, height);
		// Rejects non-2D targets and sizes whose byte count is not positive or cannot be passed as
		// a GL int.
		if (target != GL11C.GL_TEXTURE_2D || levelBytes <= 0L || levelBytes > Integer.MAX_VALUE)
			throw new IllegalArgumentException("Unsafe direct BC7 level " + width + "x" + height);
		int oldPixelUnpack = GL11C.glGetInteger(GL21C.GL_PIXEL_UNPACK_BUFFER_BINDING);
		int oldSsbo = GL11C.glGetInteger(GL43C.GL_SHADER_STORAGE_BUFFER_BINDING);
		try {
			// With no unpack buffer bound, the 0L data argument means "no initial data" rather
			// than an offset into a buffer.
			GL15C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, 0);
			GL13C.glCompressedTexImage2D(target, level, GL42C.GL_COMPRESSED_RGBA_BPTC_UNORM,
					width, height, 0, (int) levelBytes, 0L);
			// The output buffer doubles as clear staging, so any encoded blocks left in it are
			// overwritten here.
			ensureOutputCapacity(transparentTile.capacity());
			GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, outputBuffer);
			// LWJGL uploads the buffer's remaining bytes, so position and limit are reset to send
			// the whole tile.
			transparentTile.position(0).limit(transparentTile.capacity());
			GL15C.glBufferSubData(GL43C.GL_SHADER_STORAGE_BUFFER, 0L, transparentTile);
			// While outputBuffer is the unpack buffer, the 0L arguments below are offsets into it.
			GL15C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, outputBuffer);
			for (int y = 0; y < height; y += CLEAR_TILE_TEXELS) {
				int tileHeight = Math.min(CLEAR_TILE_TEXELS, height - y);
				for (int x = 0; x < width; x += CLEAR_TILE_TEXELS) {
					int tileWidth = Math.min(CLEAR_TILE_TEXELS, width - x);
					// Tile sides never exceed CLEAR_TILE_TEXELS, so each upload fits within the
					// tile data written above.
					int bytes = Math.toIntExact(AtlasTextureStoragePolicy.bc7Bytes(tileWidth, tileHeight));
					GL13C.glCompressedTexSubImage2D(target, level, x, y, tileWidth, tileHeight,
							GL42C.GL_COMPRESSED_RGBA_BPTC_UNORM, bytes, 0L);
				}
			}
		} finally {
			GL15C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, oldPixelUnpack);
			GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, oldSsbo);
		}
	}

	/**
	 * tightRgba must hold width*height packed RGBA8 texels from its position with no row padding,
	 * because the shader indexes y * width + x. The pixels go into the input buffer and one
	 * invocation encodes each 4x4 block into the output buffer. That buffer is then read back as
	 * the unpack source for a compressed sub-image at (x, y).
	 */
	void encodeAndUpload(int target, int level, int x, int y, int width, int height, ByteBuffer tightRgba) {
		requireOpen();
		long inputBytes = AtlasTextureStoragePolicy.rgbaBytes(width, height);
		long outputBytes = AtlasTextureStoragePolicy.bc7Bytes(width, height);
		// inputBytes <= 0 rejects zero or negative sizes; the remaining() check guarantees the raw
		// copy below has enough bytes to read.
		if (target != GL11C.GL_TEXTURE_2D || inputBytes <= 0L || inputBytes > Integer.MAX_VALUE
				|| outputBytes > Integer.MAX_VALUE || tightRgba.remaining() < inputBytes) {
			throw new IllegalArgumentException("Unsafe direct BC7 upload " + width + "x" + height);
		}
		// Rounds up to whole blocks: width 10 gives 3 blocks. The shader clamps reads at the
		// edges, so partial blocks repeat the last row or column.
		int blocksX = (width + 3) >>> 2;
		int blocksY = (height + 3) >>> 2;
		int oldProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
		int oldSsbo = GL11C.glGetInteger(GL43C.GL_SHADER_STORAGE_BUFFER_BINDING);
		// Indexed bindings are saved separately from the generic binding, since glBindBufferBase
		// changes both.
		int oldInputBinding = GL30C.glGetIntegeri(GL43C.GL_SHADER_STORAGE_BUFFER_BINDING, INPUT_BINDING);
		int oldOutputBinding = GL30C.glGetIntegeri(GL43C.GL_SHADER_STORAGE_BUFFER_BINDING, OUTPUT_BINDING);
		int oldPixelUnpack = GL11C.glGetInteger(GL21C.GL_PIXEL_UNPACK_BUFFER_BINDING);
		try {
			ensureInputCapacity(inputBytes);
			ensureOutputCapacity(outputBytes);
			GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, inputBuffer);
			// The raw-address copy starts at the buffer's position and reads exactly inputBytes,
			// ignoring the limit.
			GL15C.nglBufferSubData(GL43C.GL_SHADER_STORAGE_BUFFER, 0L, inputBytes,
					MemoryUtil.memAddress(tightRgba));
			GL30C.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, INPUT_BINDING, inputBuffer);
			GL30C.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, OUTPUT_BINDING, outputBuffer);
			GL20C.glUseProgram(program);
			GL20C.glUniform1i(widthUniform, width);
			GL20C.glUniform1i(heightUniform, height);
			GL20C.glUniform1i(blocksXUniform, blocksX);
			// Ceiling division into 8x8 groups: 10x6 texels gives 3x2 blocks and a single 1x1
			// group. Surplus invocations exit at the bounds check in the shader's main.
			GL43C.glDispatchCompute((blocksX + LOCAL_SIZE - 1) / LOCAL_SIZE,
					(blocksY + LOCAL_SIZE - 1) / LOCAL_SIZE,
					1);
			// Makes the shader's storage writes visible to the pixel-unpack read of the same
			// buffer that follows.
			GL42C.glMemoryBarrier(GL42C.GL_PIXEL_BUFFER_BARRIER_BIT);
			GL15C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, outputBuffer);
			// The shader writes blocks row-major at block.y * blocksX + block.x, the order the
			// compressed upload expects.
			GL13C.glCompressedTexSubImage2D(target, level, x, y, width, height,
					GL42C.GL_COMPRESSED_RGBA_BPTC_UNORM, (int) outputBytes, 0L);
		} finally {
			// Indexed bindings are restored first, because glBindBufferBase also sets the generic
			// binding; oldSsbo is restored after so that it wins.
			GL30C.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, INPUT_BINDING, oldInputBinding);
			GL30C.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, OUTPUT_BINDING, oldOutputBinding);
			GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, oldSsbo);
			GL15C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, oldPixelUnpack);
			GL20C.glUseProgram(oldProgram);
		}
	}

	/**
	 * Reallocating discards the old contents, which is harmless because every caller writes the
	 * buffer afterwards. The buffer is left bound to the generic storage target.
	 */
	private void ensureInputCapacity(long required) {
		if (required <= inputCapacity)
			return;
		inputCapacity = growthCapacity(required);
		GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, inputBuffer);
		GL15C.glBufferData(GL43C.GL_SHADER_STORAGE_BUFFER, inputCapacity, GL15C.GL_STREAM_DRAW);
	}

	private void ensureOutputCapacity(long required) {
		if (required <= outputCapacity)
			return;
		outputCapacity = growthCapacity(required);
		GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, outputBuffer);
		GL15C.glBufferData(GL43C.GL_SHADER_STORAGE_BUFFER, outputCapacity, GL15C.GL_STREAM_DRAW);
	}

	/**
	 * No headroom is added, so each larger request reallocates to exactly its size.
	 */
	private static long growthCapacity(long required) {
		return required;
	}

	/**
	 * Cuts both staging buffers to 16 bytes and keeps the capacity fields in step. Later
	 * encodeAndUpload calls grow them again on demand, while allocateAndClear will throw because
	 * the tile is freed.
	 */
	void finishInitialAtlas() {
		requireOpen();
		int oldSsbo = GL11C.glGetInteger(GL43C.GL_SHADER_STORAGE_BUFFER_BINDING);
		try {
			GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, inputBuffer);
			GL15C.glBufferData(GL43C.GL_SHADER_STORAGE_BUFFER, 16L, GL15C.GL_STREAM_DRAW);
			GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, outputBuffer);
			GL15C.glBufferData(GL43C.GL_SHADER_STORAGE_BUFFER, 16L, GL15C.GL_STREAM_DRAW);
			inputCapacity = 16L;
			outputCapacity = 16L;
		} finally {
			GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, oldSsbo);
		}
		if (transparentTile != null) {
			MemoryUtil.memFree(transparentTile);
			transparentTile = null;
		}
	}

	/**
	 * Builds an 8x4 image: the left block is an opaque gray ramp (constant alpha, so the shader
	 * takes mode 6) and the right block is a 0/255 alpha checkerboard (mode 5). It clears an 8x8
	 * level, encodes only the top four rows, and reads all 64 texels back.
	 */
	private void selfTest() {
		int oldTexture = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
		int oldPixelPack = GL11C.glGetInteger(GL21C.GL_PIXEL_PACK_BUFFER_BINDING);
		int oldPixelUnpack = GL11C.glGetInteger(GL21C.GL_PIXEL_UNPACK_BUFFER_BINDING);
		int oldPackAlignment = GL11C.glGetInteger(GL11C.GL_PACK_ALIGNMENT);
		int oldPackRowLength = GL11C.glGetInteger(GL11C.GL_PACK_ROW_LENGTH);
		int oldPackSkipPixels = GL11C.glGetInteger(GL11C.GL_PACK_SKIP_PIXELS);
		int oldPackSkipRows = GL11C.glGetInteger(GL11C.GL_PACK_SKIP_ROWS);
		int texture = GL11C.glGenTextures();
		ByteBuffer source = MemoryUtil.memAlloc(8 * 4 * 4);
		ByteBuffer decoded = MemoryUtil.memAlloc(8 * 8 * 4);
		try {
			for (int py = 0; py < 4; py++) {
				for (int px = 0; px < 8; px++) {
					int i = (py * 8 + px) * 4;
					if (px < 4) { // opaque grayscale ramp exercises mode 6
						// Steps of 17 span the full range: pixel 0 gives 0 and pixel 15 gives 15 *
						// 17 = 255.
						int value = (px + py * 4) * 17;
						source.put(i, (byte) value).put(i + 1, (byte) value).put(i + 2, (byte) value).put(i + 3, (byte) 255);
					} else { // a real cutout block: exact decoded alpha must be 0 or 255
						boolean set = ((px + py) & 1) == 0;
						source.put(i, (byte) (set ? 220 : 20)).put(i + 1, (byte) (set ? 40 : 210))
								.put(i + 2, (byte) (set ? 30 : 80)).put(i + 3, (byte) (set ? 255 : 0));
					}
				}
			}
			source.position(0).limit(source.capacity());
			GL15C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, 0);
			GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
			allocateAndClear(GL11C.GL_TEXTURE_2D, 0, 8, 8);
			encodeAndUpload(GL11C.GL_TEXTURE_2D, 0, 0, 0, 8, 4, source);
			GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, 0);
			// Tight packing makes glGetTexImage write exactly 8*8*4 = 256 bytes, matching decoded.
			GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 1);
			GL11C.glPixelStorei(GL11C.GL_PACK_ROW_LENGTH, 0);
			GL11C.glPixelStorei(GL11C.GL_PACK_SKIP_PIXELS, 0);
			GL11C.glPixelStorei(GL11C.GL_PACK_SKIP_ROWS, 0);
			// Both images are 8 texels wide, so pixel indices 0..31 refer to the same texel in
			// source and decoded.
			GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, decoded);
			long rgbError = 0L;
			long mode6RgbError = 0L;
			long mode5RgbError = 0L;
			for (int pixel = 0; pixel < 32; pixel++) {
				int i = pixel * 4;
				for (int channel = 0; channel < 3; channel++) {
					long error = Math.abs((source.get(i + channel) & 255) - (decoded.get(i + channel) & 255));
					rgbError += error;
					// pixel & 7 is the column; columns 4 to 7 belong to the cutout block.
					boolean cutoutBlock = (pixel & 7) >= 4;
					if (cutoutBlock) mode5RgbError += error;
					else mode6RgbError += error;
				}
				int expectedAlpha = source.get(i + 3) & 255;
				int actualAlpha = decoded.get(i + 3) & 255;
				boolean cutoutBlock = (pixel & 7) >= 4;
				// Cutout alpha must match exactly. Opaque alpha may differ by at most 1, provided
				// it stays on the same side of 128.
				boolean alphaValid = cutoutBlock ? expectedAlpha == actualAlpha
						: Math.abs(expectedAlpha - actualAlpha) <= 1
								&& (expectedAlpha >= 128) == (actualAlpha >= 128);
				if (!alphaValid)
					throw new IllegalStateException("BC7 compute alpha self-test mismatch at pixel "
							+ pixel + ": " + expectedAlpha + " != " + actualAlpha);
			}
			// 96 = 32 texels x 3 channels; each block's error is averaged over 48 values in the
			// message below.
			double rgbMae = rgbError / 96.0;
			if (rgbMae > 12.0) {
				StringBuilder samples = new StringBuilder();
				// Only the first row's 8 texels are shown in the failure message.
				for (int pixel = 0; pixel < 8; pixel++) {
					int i = pixel * 4;
					if (pixel > 0) samples.append(';');
					samples.append(source.get(i) & 255).append(',').append(source.get(i + 1) & 255).append(',')
							.append(source.get(i + 2) & 255).append("->")
							.append(decoded.get(i) & 255).append(',').append(decoded.get(i + 1) & 255).append(',')
							.append(decoded.get(i + 2) & 255);
				}
				throw new IllegalStateException("BC7 compute RGB self-test MAE " + rgbMae
						+ " (mode6=" + (mode6RgbError / 48.0) + ", mode5=" + (mode5RgbError / 48.0)
						+ ", samples=" + samples + ")");
			}
			// Rows 4 to 7 (pixels 32 to 63) are never encoded, so they must still hold the clear
			// tile's exact zeros.
			for (int pixel = 32; pixel < 64; pixel++) { // transparent clear must remain exactly zero
				int i = pixel * 4;
				if (decoded.get(i) != 0 || decoded.get(i + 1) != 0 || decoded.get(i + 2) != 0
						|| decoded.get(i + 3) != 0)
					throw new IllegalStateException("BC7 compute transparent-clear self-test mismatch at pixel " + pixel);
			}
			// Reads one pending GL error flag after all the calls above.
			int error = GL11C.glGetError();
			if (error != GL11C.GL_NO_ERROR)
				throw new IllegalStateException("BC7 compute self-test GL error " + error);
		} finally {
			GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, oldPackAlignment);
			GL11C.glPixelStorei(GL11C.GL_PACK_ROW_LENGTH, oldPackRowLength);
			GL11C.glPixelStorei(GL11C.GL_PACK_SKIP_PIXELS, oldPackSkipPixels);
			GL11C.glPixelStorei(GL11C.GL_PACK_SKIP_ROWS, oldPackSkipRows);
			GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, oldPixelPack);
			GL15C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, oldPixelUnpack);
			GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, oldTexture);
			GL11C.glDeleteTextures(texture);
			MemoryUtil.memFree(decoded);
			MemoryUtil.memFree(source);
		}
	}

	/**
	 * glGetUniformLocation returns -1 for names the linked program does not expose; that is
	 * treated as a broken program.
	 */
	private static int requiredUniform(int program, String name) {
		int location = GL20C.glGetUniformLocation(program, name);
		if (location < 0)
			throw new IllegalStateException("Missing BC7 compute uniform " + name);
		return location;
	}

	/**
	 * The shader object is deleted in every path once linking is done, since an attached shader
	 * stays alive with its program. On compile or link failure, a created program is deleted
	 * before rethrowing.
	 */
	private static int compileProgram() {
		int shader = GL20C.glCreateShader(GL43C.GL_COMPUTE_SHADER);
		int program = 0;
		try {
			GL20C.glShaderSource(shader, SHADER);
			GL20C.glCompileShader(shader);
			if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == GL11C.GL_FALSE)
				throw new IllegalStateException("BC7 compute compile failed: " + GL20C.glGetShaderInfoLog(shader));
			program = GL20C.glCreateProgram();
			GL20C.glAttachShader(program, shader);
			GL20C.glLinkProgram(program);
			if (GL20C.glGetProgrami(program, GL20C.GL_LINK_STATUS) == GL11C.GL_FALSE)
				throw new IllegalStateException("BC7 compute link failed: " + GL20C.glGetProgramInfoLog(program));
			return program;
		} catch (Throwable failure) {
			if (program != 0)
				GL20C.glDeleteProgram(program);
			throw failure;
		} finally {
			GL20C.glDeleteShader(shader);
		}
	}

	private void requireOpen() {
		if (closed)
			throw new IllegalStateException("BC7 compute encoder already closed");
	}

	/**
	 * Idempotent: later calls return at once, and every other method throws through requireOpen.
	 * The GL deletions need a current context.
	 */
	@Override
	public void close() {
		if (closed)
			return;
		closed = true;
		if (transparentTile != null) {
			MemoryUtil.memFree(transparentTile);
			transparentTile = null;
		}
		GL15C.glDeleteBuffers(inputBuffer);
		GL15C.glDeleteBuffers(outputBuffer);
		GL20C.glDeleteProgram(program);
	}

	/**
	 * Each invocation encodes one 4x4 block. It loads texels with edge clamping, R in the low byte
	 * of each uint, and tracks per-channel min and max. If alpha varies, mode 5 is used: 7-bit RGB
	 * endpoints from the two farthest colors, min/max alpha as 8-bit endpoints, and separate 2-bit
	 * indices. Otherwise mode 6 fits 7-bit RGBA endpoints plus p-bits, refined by least squares,
	 * with 4-bit indices. Endpoints are swapped when the first index's top bit is set, so that bit
	 * is dropped from the first index.
	 */
	private static final String SHADER = """
#version 430 core
layout(local_size_x=8, local_size_y=8, local_size_z=1) in;
layout(std430, binding=0) readonly buffer InputPixels { uint inPixels[]; };
layout(std430, binding=1) writeonly buffer OutputBlocks { uvec4 outBlocks[]; };
uniform int uWidth;
uniform int uHeight;
uniform int uBlocksX;

const uint W2[4] = uint[4](0u, 21u, 43u, 64u);
const uint W4[16] = uint[16](0u, 4u, 9u, 13u, 17u, 21u, 26u, 30u,
    34u, 38u, 43u, 47u, 51u, 55u, 60u, 64u);

uvec4 loadPixel(int x, int y) {
    x = clamp(x, 0, uWidth - 1);
    y = clamp(y, 0, uHeight - 1);
    uint v = inPixels[y * uWidth + x];
    return uvec4(v & 255u, (v >> 8u) & 255u, (v >> 16u) & 255u,
        (v >> 24u) & 255u);
}

uvec4 interpolate4(uvec4 a, uvec4 b, uint index) {
    uint w = W4[index];
    return (a * (64u - w) + b * w + 32u) >> 6u;
}

uvec3 interpolate2rgb(uvec3 a, uvec3 b, uint index) {
    uint w = W2[index];
    return (a * (64u - w) + b * w + 32u) >> 6u;
}

uint interpolate2a(uint a, uint b, uint index) {
    uint w = W2[index];
    return (a * (64u - w) + b * w + 32u) >> 6u;
}

void quantizeMode6(vec4 endpoint, out uvec4 q, out uint p, out uvec4 decoded) {
    float best = 3.402823e38;
    for (uint candidate = 0u; candidate < 2u; candidate++) {
        uvec4 cq = uvec4(clamp(floor((endpoint - vec4(candidate)) * 0.5 + 0.5),
            vec4(0.0), vec4(127.0)));
        uvec4 cd = cq * 2u + candidate;
        vec4 delta = vec4(cd) - endpoint;
        float error = dot(delta, delta);
        if (error < best) {
            best = error;
            q = cq;
            p = candidate;
            decoded = cd;
        }
    }
}

void assignMode6(uvec4 pixels[16], uvec4 e0, uvec4 e1, out uint indices[16]) {
    for (int i = 0; i < 16; i++) {
        uint bestIndex = 0u;
        int bestError = 2147483647;
        for (uint index = 0u; index < 16u; index++) {
            ivec4 d = ivec4(pixels[i]) - ivec4(interpolate4(e0, e1, index));
            int error = d.r*d.r + d.g*d.g + d.b*d.b + 4*d.a*d.a;
            if (error < bestError) { bestError = error; bestIndex = index; }
        }
        indices[i] = bestIndex;
    }
}

void refineMode6(uvec4 pixels[16], uint indices[16],
                 out uvec4 q0, out uint p0, out uvec4 e0,
                 out uvec4 q1, out uint p1, out uvec4 e1) {
    float aa = 0.0, ab = 0.0, bb = 0.0;
    vec4 pa = vec4(0.0), pb = vec4(0.0);
    for (int i = 0; i < 16; i++) {
        float b = float(W4[indices[i]]) / 64.0;
        float a = 1.0 - b;
        aa += a*a; ab += a*b; bb += b*b;
        pa += vec4(pixels[i]) * a;
        pb += vec4(pixels[i]) * b;
    }
    float determinant = aa*bb - ab*ab;
    vec4 f0;
    vec4 f1;
    if (determinant > 0.0001) {
        f0 = clamp((pa*bb - pb*ab) / determinant, vec4(0.0), vec4(255.0));
        f1 = clamp((pb*aa - pa*ab) / determinant, vec4(0.0), vec4(255.0));
    } else {
        f0 = vec4(pixels[0]);
        f1 = f0;
    }
    quantizeMode6(f0, q0, p0, e0);
    quantizeMode6(f1, q1, p1, e1);
}

void putBits(inout uvec4 words, inout uint position, uint value, uint count) {
    uint mask = (1u << count) - 1u;
    value &= mask;
    uint word = position >> 5u;
    uint shift = position & 31u;
    words[word] |= value << shift;
    if (shift + count > 32u) words[word + 1u] |= value >> (32u - shift);
    position += count;
}

void farthestRgbEndpoints(uvec4 pixels[16], out vec4 endpoint0, out vec4 endpoint1) {
    int first = 0;
    int bestDistance = -1;
    ivec3 seed = ivec3(pixels[0].rgb);
    for (int i = 0; i < 16; i++) {
        ivec3 d = ivec3(pixels[i].rgb) - seed;
        int distance = d.x * d.x + d.y * d.y + d.z * d.z;
        if (distance > bestDistance) { bestDistance = distance; first = i; }
    }
    int second = first;
    bestDistance = -1;
    ivec3 origin = ivec3(pixels[first].rgb);
    for (int i = 0; i < 16; i++) {
        ivec3 d = ivec3(pixels[i].rgb) - origin;
        int distance = d.x * d.x + d.y * d.y + d.z * d.z;
        if (distance > bestDistance) { bestDistance = distance; second = i; }
    }
    endpoint0 = vec4(pixels[first]);
    endpoint1 = vec4(pixels[second]);
}

uvec4 encodeMode6(uvec4 pixels[16], uvec4 lo, uvec4 hi) {
    uvec4 q0, q1, e0, e1;
    uint p0, p1;
    uint indices[16];
    vec4 initial0;
    vec4 initial1;
    farthestRgbEndpoints(pixels, initial0, initial1);
    initial0.a = float(lo.a);
    initial1.a = float(hi.a);
    quantizeMode6(initial0, q0, p0, e0);
    quantizeMode6(initial1, q1, p1, e1);
    assignMode6(pixels, e0, e1, indices);
    refineMode6(pixels, indices, q0, p0, e0, q1, p1, e1);
    assignMode6(pixels, e0, e1, indices);

    if (indices[0] >= 8u) {
        uvec4 tq = q0; q0 = q1; q1 = tq;
        uint tp = p0; p0 = p1; p1 = tp;
        for (int i = 0; i < 16; i++) indices[i] = 15u - indices[i];
    }

    uvec4 words = uvec4(0u);
    uint bit = 0u;
    putBits(words, bit, 64u, 7u);
    for (int c = 0; c < 4; c++) {
        putBits(words, bit, q0[c], 7u);
        putBits(words, bit, q1[c], 7u);
    }
    putBits(words, bit, p0, 1u);
    putBits(words, bit, p1, 1u);
    putBits(words, bit, indices[0], 3u);
    for (int i = 1; i < 16; i++) putBits(words, bit, indices[i], 4u);
    return words;
}

uvec3 quantizeMode5Rgb(vec3 endpoint) {
    return uvec3(clamp(floor(endpoint * (127.0 / 255.0) + 0.5),
        vec3(0.0), vec3(127.0)));
}

uvec3 decodeMode5Rgb(uvec3 q) { return (q << 1u) | (q >> 6u); }

void assignMode5Rgb(uvec4 pixels[16], uvec3 e0, uvec3 e1,
                    out uint indices[16]) {
    for (int i = 0; i < 16; i++) {
        uint bestIndex = 0u;
        int bestError = 2147483647;
        for (uint index = 0u; index < 4u; index++) {
            ivec3 d = ivec3(pixels[i].rgb)
                - ivec3(interpolate2rgb(e0, e1, index));
            int error = d.r*d.r + d.g*d.g + d.b*d.b;
            if (error < bestError) { bestError = error; bestIndex = index; }
        }
        indices[i] = bestIndex;
    }
}

void assignMode5Alpha(uvec4 pixels[16], uint e0, uint e1,
                      out uint indices[16]) {
    for (int i = 0; i < 16; i++) {
        uint bestIndex = 0u;
        int bestError = 2147483647;
        for (uint index = 0u; index < 4u; index++) {
            int d = int(pixels[i].a) - int(interpolate2a(e0, e1, index));
            int error = d*d;
            if (error < bestError) { bestError = error; bestIndex = index; }
        }
        indices[i] = bestIndex;
    }
}

uvec4 encodeMode5(uvec4 pixels[16], uvec4 lo, uvec4 hi) {
    vec4 initial0;
    vec4 initial1;
    farthestRgbEndpoints(pixels, initial0, initial1);
    uvec3 q0 = quantizeMode5Rgb(initial0.rgb);
    uvec3 q1 = quantizeMode5Rgb(initial1.rgb);
    uint a0 = lo.a;
    uint a1 = hi.a;
    uint colorIndices[16];
    uint alphaIndices[16];
    assignMode5Rgb(pixels, decodeMode5Rgb(q0), decodeMode5Rgb(q1), colorIndices);
    assignMode5Alpha(pixels, a0, a1, alphaIndices);

    if (colorIndices[0] >= 2u) {
        uvec3 tq = q0; q0 = q1; q1 = tq;
        for (int i = 0; i < 16; i++) colorIndices[i] = 3u - colorIndices[i];
    }
    if (alphaIndices[0] >= 2u) {
        uint ta = a0; a0 = a1; a1 = ta;
        for (int i = 0; i < 16; i++) alphaIndices[i] = 3u - alphaIndices[i];
    }

    uvec4 words = uvec4(0u);
    uint bit = 0u;
    putBits(words, bit, 32u, 6u);
    putBits(words, bit, 0u, 2u);
    for (int c = 0; c < 3; c++) {
        putBits(words, bit, q0[c], 7u);
        putBits(words, bit, q1[c], 7u);
    }
    putBits(words, bit, a0, 8u);
    putBits(words, bit, a1, 8u);
    putBits(words, bit, colorIndices[0], 1u);
    for (int i = 1; i < 16; i++) putBits(words, bit, colorIndices[i], 2u);
    putBits(words, bit, alphaIndices[0], 1u);
    for (int i = 1; i < 16; i++) putBits(words, bit, alphaIndices[i], 2u);
    return words;
}

void main() {
    ivec2 block = ivec2(gl_GlobalInvocationID.xy);
    int blocksY = (uHeight + 3) >> 2;
    if (block.x >= uBlocksX || block.y >= blocksY) return;

    uvec4 pixels[16];
    uvec4 lo = uvec4(255u);
    uvec4 hi = uvec4(0u);
    for (int py = 0; py < 4; py++) {
        for (int px = 0; px < 4; px++) {
            int i = py * 4 + px;
            pixels[i] = loadPixel(block.x * 4 + px, block.y * 4 + py);
            lo = min(lo, pixels[i]);
            hi = max(hi, pixels[i]);
        }
    }
    bool independentAlpha = lo.a != hi.a;
    outBlocks[block.y * uBlocksX + block.x] = independentAlpha
        ? encodeMode5(pixels, lo, hi)
        : encodeMode6(pixels, lo, hi);
}
""";
}
