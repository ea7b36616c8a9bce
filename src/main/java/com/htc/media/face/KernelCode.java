/*
 * Holds the whole OpenCL C program as one text block and hands it out through toString. Its
 * kernels are stages that share the same images and buffers. They crop a frame into YCbCr, build
 * masks from a polygon, from lip chroma and from per-bin skin chroma ranges, and clean those masks
 * with morphology, blur and flood fill. They then gather per-bin chroma statistics, find each
 * channel's narrowest well-covered histogram range, build intensity and chroma lookup tables, and
 * recolour the face through them. The atomic kernels only raise maxima, lower minima or add, so
 * their buffers keep whatever start values they hold beforehand.
 */
package com.htc.media.face;

/**
 * The OpenCL program of the skin colour analysis. Its text is the program source that
 * KernelCollection.init builds, and it holds one kernel for each SkinColorKernels field that
 * FaceColorShifter runs. Face images are RGBA images whose channels hold Y, Cb and Cr (BT.601,
 * full range, 0 to 1); masks are one-channel images where 1 marks a pixel. Statistics buffers have
 * one entry per intensity bin (Y * 255).
 */
public class KernelCode {

	/**
	 * Coverage ranges are packed as width * n + low, so atomic_min picks the narrowest range and,
	 * among equal widths, the lowest start. For example, with n = 256 the range 40..100 gives 60 *
	 * 256 + 40 = 15400, which coverageRange splits back into 15400 % 256 = 40 and 40 + 15400 / 256
	 * = 100. A key still at INT_MAX means the full range. Flood fill lowers each region's roots
	 * toward its smallest pixel index, and changed[0] tells whether another pass of scanning,
	 * analysis on a copy of the roots, and labeling is needed. A start of 0 or 4 picks one of two
	 * orders for visiting the same four neighbours.
	 */
	private static final String SOURCE = """
			__constant sampler_t nearest = CLK_NORMALIZED_COORDS_FALSE | CLK_ADDRESS_CLAMP_TO_EDGE | CLK_FILTER_NEAREST;
			__constant sampler_t table = CLK_NORMALIZED_COORDS_FALSE | CLK_ADDRESS_CLAMP_TO_EDGE | CLK_FILTER_LINEAR;

			float4 rgbToYuv(float4 c) {
				return (float4)(0.299f * c.x + 0.587f * c.y + 0.114f * c.z,
						0.5f - 0.168736f * c.x - 0.331264f * c.y + 0.5f * c.z,
						0.5f + 0.5f * c.x - 0.418688f * c.y - 0.081312f * c.z, 1.0f);
			}

			float4 yuvToRgb(float4 c) {
				float cb = c.y - 0.5f, cr = c.z - 0.5f;
				return clamp((float4)(c.x + 1.402f * cr, c.x - 0.344136f * cb - 0.714136f * cr, c.x + 1.772f * cb, 1.0f), 0.0f, 1.0f);
			}

			/* Crops rect (offset, size = output size * scale) out of an RGBA_8888 pixel buffer into a YCbCr image. */
			__kernel void cropAndGrayFromBuffer(__global const uint *pixels, int lastIndex, int rowPixels, int2 offset,
					float2 scale, __write_only image2d_t dst) {
				int2 pos = (int2)(get_global_id(0), get_global_id(1));
				int sx = offset.x + (int)(pos.x * scale.x), sy = offset.y + (int)(pos.y * scale.y);
				uint p = pixels[clamp(sy * rowPixels + sx, 0, lastIndex)];
				float4 rgb = (float4)(p & 0xff, (p >> 8) & 0xff, (p >> 16) & 0xff, 255) / 255.0f;
				write_imagef(dst, pos, rgbToYuv(rgb));
			}

			__kernel void covertYuvToRgbImage(__read_only image2d_t src, __write_only image2d_t dst) {
				int2 pos = (int2)(get_global_id(0), get_global_id(1));
				write_imagef(dst, pos, yuvToRgb(read_imagef(src, nearest, pos)));
			}

			__kernel void cleanImage(__write_only image2d_t img) {
				write_imagef(img, (int2)(get_global_id(0), get_global_id(1)), (float4)(0.0f));
			}

			/* Writes value over the work area; with ignoreBlack, pixels that are black in src stay as they are. */
			__kernel void fillArea(float value, int ignoreBlack, __read_only image2d_t src, __write_only image2d_t dst) {
				int2 pos = (int2)(get_global_id(0), get_global_id(1));
				if (ignoreBlack && all(read_imagef(src, nearest, pos).xyz == (float3)(0.0f))) {
					return;
				}
				write_imagef(dst, pos, (float4)(value));
			}

			/* Sets flag[0] when a pixel of the work area is not zero. */
			__kernel void checkAllZero(__read_only image2d_t src, __global uchar *flag) {
				if (read_imagef(src, nearest, (int2)(get_global_id(0), get_global_id(1))).x != 0.0f) {
					flag[0] = 1;
				}
			}

			/* Writes value inside the polygon of count (x, y) points (even-odd rule). */
			__kernel void fillAreaByPolygon(__global const int *points, int count, float value, __write_only image2d_t dst) {
				int2 pos = (int2)(get_global_id(0), get_global_id(1));
				bool inside = false;
				for (int i = 0, j = count - 1; i < count; j = i++) {
					int xi = points[2 * i], yi = points[2 * i + 1], xj = points[2 * j], yj = points[2 * j + 1];
					if ((yi > pos.y) != (yj > pos.y) && pos.x < (float)(xj - xi) * (pos.y - yi) / (float)(yj - yi) + xi) {
						inside = !inside;
					}
				}
				if (inside) {
					write_imagef(dst, pos, (float4)(value));
				}
			}

			/* Where mask is set, dst is cleared. */
			__kernel void cleanAreaByMask(__read_only image2d_t mask, __write_only image2d_t dst) {
				int2 pos = (int2)(get_global_id(0), get_global_id(1));
				if (read_imagef(mask, nearest, pos).x > 0.5f) {
					write_imagef(dst, pos, (float4)(0.0f));
				}
			}

			__kernel void invertMask(__read_only image2d_t src, __write_only image2d_t dst) {
				int2 pos = (int2)(get_global_id(0), get_global_id(1));
				write_imagef(dst, pos, (float4)(1.0f - read_imagef(src, nearest, pos).x));
			}

			/* A pixel is set when at least threshold pixels of its 3x3 neighbourhood are set. */
			__kernel void binaryMorphologicalOperation(__read_only image2d_t src, __write_only image2d_t dst, float threshold) {
				int2 pos = (int2)(get_global_id(0), get_global_id(1));
				float sum = 0.0f;
				for (int dy = -1; dy <= 1; dy++)
					for (int dx = -1; dx <= 1; dx++)
						sum += read_imagef(src, nearest, pos + (int2)(dx, dy)).x > 0.5f ? 1.0f : 0.0f;
				write_imagef(dst, pos, (float4)(sum >= threshold ? 1.0f : 0.0f));
			}

			/* Convolution with a (2r+1)^2 row-major mask. */
			__kernel void gaussianBlur(__read_only image2d_t src, __write_only image2d_t dst, __constant float *mask, int r) {
				int2 pos = (int2)(get_global_id(0), get_global_id(1));
				float4 sum = (float4)(0.0f);
				for (int b = -r; b <= r; b++)
					for (int a = -r; a <= r; a++)
						sum += mask[a + r + (b + r) * (2 * r + 1)] * read_imagef(src, nearest, pos + (int2)(a, b));
				write_imagef(dst, pos, sum);
			}

			/* Sums Cr^2 (the lip measure) and Cr over the image, in 0..255 units. */
			__kernel void computeGlobalMouthReference(__read_only image2d_t yuv, __global uint *mouthSum, __global uint *crSum) {
				float cr = read_imagef(yuv, nearest, (int2)(get_global_id(0), get_global_id(1))).z;
				atomic_add(mouthSum, (uint)(cr * cr * 255.0f));
				atomic_add(crSum, (uint)(cr * 255.0f));
			}

			/* Lips: Cr above the reference that diffFactor carries (0.95 * mean Cr^2 / mean Cr, per bin of 255). */
			__kernel void makeMouthMask(__read_only image2d_t yuv, __write_only image2d_t mask, float diffFactor) {
				int2 pos = (int2)(get_global_id(0), get_global_id(1));
				float cr = read_imagef(yuv, nearest, pos).z;
				write_imagef(mask, pos, (float4)(cr > diffFactor * 255.0f ? 1.0f : 0.0f));
			}

			/* Per intensity bin, over the pixels of mask: chroma range, pixel count and chroma sums. */
			__kernel void computeCbCrStatistics(__read_only image2d_t yuv, __global int *cbMax, __global int *cbMin,
					__global int *crMax, __global int *crMin, __global int *count, __global uint *cbSum, __global uint *crSum,
					__read_only image2d_t mask) {
				int2 pos = (int2)(get_global_id(0), get_global_id(1));
				if (read_imagef(mask, nearest, pos).x < 0.5f) {
					return;
				}
				int4 c = convert_int4_rte(read_imagef(yuv, nearest, pos) * 255.0f);
				atomic_max(&cbMax[c.x], c.y);
				atomic_min(&cbMin[c.x], c.y);
				atomic_max(&crMax[c.x], c.z);
				atomic_min(&crMin[c.x], c.z);
				atomic_inc(&count[c.x]);
				atomic_add(&cbSum[c.x], (uint)c.y);
				atomic_add(&crSum[c.x], (uint)c.z);
			}

			/* Mean chroma of a bin; a bin without pixels gets neutral chroma. */
			__kernel void computeCbCrMedium(__global const uint *sum, __global const int *count, __global int *medium) {
				int i = get_global_id(0);
				medium[i] = count[i] > 0 ? (int)(sum[i] / count[i]) : 128;
			}

			/* Bin values to 0..1; the start values of empty bins clamp to the ends. */
			__kernel void normalizeCbCrStatistics(__global const int *in, __global float *out, float maxValue) {
				int i = get_global_id(0);
				out[i] = clamp(in[i] / maxValue, 0.0f, 1.0f);
			}

			/* Skin: intensity within [minIntensity, maxIntensity] and chroma within its bin's range. */
			__kernel void makeMaskImageByMinMaxBuffer(__read_only image2d_t yuv, __global const float *cbMax,
					__global const float *cbMedium, __global const float *cbMin, __global const float *crMax,
					__global const float *crMedium, __global const float *crMin, float maxIntensity, float minIntensity,
					__write_only image2d_t mask) {
				int2 pos = (int2)(get_global_id(0), get_global_id(1));
				float4 c = read_imagef(yuv, nearest, pos);
				int bin = clamp((int)(c.x * 255.0f + 0.5f), 0, 255);
				bool skin = c.x >= minIntensity && c.x <= maxIntensity && c.y >= cbMin[bin] && c.y <= cbMax[bin]
						&& c.z >= crMin[bin] && c.z <= crMax[bin];
				write_imagef(mask, pos, (float4)(skin ? 1.0f : 0.0f));
			}

			__kernel void fillIntBuffer(__global int *buffer, int value) {
				buffer[get_global_id(0)] = value;
			}

			/* Per channel: running sums of the histogram, and its lowest and highest used values. */
			__kernel void accumulateBuffer(__global const int *histogram, __global int *running, int n, __global int *minValue,
					__global int *maxValue) {
				int c = get_global_id(0);
				int sum = 0, lo = -1, hi = 0;
				for (int i = 0; i < n; i++) {
					int h = histogram[c * n + i];
					sum += h;
					running[c * n + i] = sum;
					if (h > 0) {
						if (lo < 0) lo = i;
						hi = i;
					}
				}
				minValue[c] = lo < 0 ? 0 : lo;
				maxValue[c] = hi;
			}

			/* The narrowest value range holding minCoverage of the pixels: result[c * 3 + 2] keeps width * n + low. */
			__kernel void findMinCoverage(__global const int2 *pairs, __global const int *running, int n, float minCoverage,
					__global int *result) {
				int c = get_global_id(0);
				int2 range = pairs[get_global_id(1)];
				int total = running[c * n + n - 1];
				int covered = running[c * n + range.y] - (range.x > 0 ? running[c * n + range.x - 1] : 0);
				if (total > 0 && covered >= minCoverage * total) {
					atomic_min(&result[c * 3 + 2], (range.y - range.x) * n + range.x);
				}
			}

			int2 coverageRange(__global const int *result, int c, int stride, int n) {
				int key = result[c * stride + 2];
				if (key == INT_MAX) {
					return (int2)(0, n - 1);
				}
				return (int2)(key % n, key % n + key / n);
			}

			/* Adds value * count over the range of each channel. */
			__kernel void sumByRange(__global const int *histogram, __global const int *running, int n,
					__global const int *result, int stride, __global int *sum) {
				int c = get_global_id(0), v = get_global_id(1);
				int2 range = coverageRange(result, c, stride, n);
				if (v >= range.x && v <= range.y) {
					atomic_add(&sum[c], v * histogram[c * n + v]);
				}
			}

			/* The mean value within the range, and the range itself as result[c * stride], result[c * stride + 1]. */
			__kernel void average(__global int *sum, __global const int *running, int n, __global int *result, int stride) {
				int c = get_global_id(0);
				int2 range = coverageRange(result, c, stride, n);
				int count = running[c * n + range.y] - (range.x > 0 ? running[c * n + range.x - 1] : 0);
				sum[c] = count > 0 ? sum[c] / count : (range.x + range.y) / 2;
				result[c * stride] = range.x;
				result[c * stride + 1] = range.y;
			}

			/* Piecewise linear intensity map through the points (src[i], dst[i]), one texel per step. */
			__kernel void makeIntensityMappingImage(__global const float *src, __global const float *dst, int count, float step,
					__write_only image2d_t out) {
				int i = get_global_id(0);
				float x = i * step, y = dst[count - 1];
				for (int k = 0; k < count - 1; k++) {
					if (x <= src[k + 1]) {
						float span = src[k + 1] - src[k];
						y = span > 0.0f ? dst[k] + (x - src[k]) / span * (dst[k + 1] - dst[k]) : dst[k + 1];
						break;
					}
				}
				write_imagef(out, (int2)(i, 0), (float4)(clamp(y, 0.0f, 1.0f)));
			}

			/* Table of source intensity (x) by chroma (y): the source bin's min/median/max go to the mapped bin's. */
			__kernel void makeChrominanceMappingImage(__global const float *srcMax, __global const float *srcMedian,
					__global const float *srcMin, __global const float *dstMax, __global const float *dstMedian,
					__global const float *dstMin, __read_only image2d_t yTable, float step, __write_only image2d_t out,
					int isCrChannel) {
				int2 pos = (int2)(get_global_id(0), get_global_id(1));
				float chroma = pos.y * step;
				int d = clamp((int)(read_imagef(yTable, nearest, (int2)(pos.x, 0)).x * 255.0f + 0.5f), 0, 255);
				int s = pos.x;
				float mapped;
				if (srcMin[s] > srcMax[s] || dstMin[d] > dstMax[d]) {
					mapped = chroma + dstMedian[d] - srcMedian[s];
				} else if (chroma <= srcMedian[s]) {
					float span = srcMedian[s] - srcMin[s];
					mapped = dstMedian[d] - (span > 0.0f ? (srcMedian[s] - chroma) / span : 0.0f) * (dstMedian[d] - dstMin[d]);
				} else {
					float span = srcMax[s] - srcMedian[s];
					mapped = dstMedian[d] + (span > 0.0f ? (chroma - srcMedian[s]) / span : 0.0f) * (dstMax[d] - dstMedian[d]);
				}
				write_imagef(out, pos, (float4)(clamp(mapped, 0.0f, 1.0f)));
			}

			/* The face recoloured through the tables where mask is set, as RGBA. */
			__kernel void transformColor(__read_only image2d_t yuv, float2 texel, float2 faceCenter, __read_only image2d_t yTable,
					__read_only image2d_t cbTable, __read_only image2d_t crTable, __read_only image2d_t mask,
					__write_only image2d_t dst) {
				int2 pos = (int2)(get_global_id(0), get_global_id(1));
				float4 c = read_imagef(yuv, nearest, pos);
				float m = read_imagef(mask, nearest, pos).x;
				float column = c.x * 255.0f + 0.5f;
				float4 mapped = (float4)(read_imagef(yTable, table, (float2)(column, 0.5f)).x,
						read_imagef(cbTable, table, (float2)(column, c.y * 255.0f + 0.5f)).x,
						read_imagef(crTable, table, (float2)(column, c.z * 255.0f + 0.5f)).x, 1.0f);
				write_imagef(dst, pos, yuvToRgb(mix(c, mapped, m)));
			}

			/* Region labels: an allowed pixel starts as its own label (its index), others as -1. */
			__kernel void floodFillInit(__read_only image2d_t allowed, int2 size, __global int *labels, __global int *roots,
					__global uchar *seeded) {
				int2 pos = (int2)(get_global_id(0), get_global_id(1));
				int i = pos.y * size.x + pos.x;
				labels[i] = read_imagef(allowed, nearest, pos).x > 0.5f ? i : -1;
				roots[i] = i;
				seeded[i] = 0;
			}

			/* Joins each labelled pixel to a 4-neighbour of a colour within maxDiff (0..255 RGB distance) with a lower label. */
			__kernel void floodFillScanning(__read_only image2d_t rgb, int2 size, float maxDiff, __global const int *labels,
					__global int *roots, __global uchar *changed, int start) {
				const int2 steps[8] = { (int2)(-1, 0), (int2)(0, -1), (int2)(1, 0), (int2)(0, 1),
						(int2)(0, 1), (int2)(1, 0), (int2)(0, -1), (int2)(-1, 0) };
				int2 pos = (int2)(get_global_id(0), get_global_id(1));
				int label = labels[pos.y * size.x + pos.x];
				if (label < 0) {
					return;
				}
				float3 c = read_imagef(rgb, nearest, pos).xyz;
				int lowest = label;
				for (int k = start; k < start + 4; k++) {
					int2 q = pos + steps[k];
					if (q.x < 0 || q.y < 0 || q.x >= size.x || q.y >= size.y) {
						continue;
					}
					int other = labels[q.y * size.x + q.x];
					if (other >= 0 && other < lowest && distance(c, read_imagef(rgb, nearest, q).xyz) * 255.0f <= maxDiff) {
						lowest = other;
					}
				}
				if (lowest < label) {
					atomic_min(&roots[label], lowest);
					changed[0] = 1;
				}
			}

			/* Follows each label's chain of roots (in the copy) to its end. */
			__kernel void floodFillAnalysis(int2 size, __global const int *labels, __global const int *rootsCopy,
					__global int *roots) {
				int i = get_global_id(1) * size.x + get_global_id(0);
				int r = rootsCopy[i];
				while (rootsCopy[r] != r) {
					r = rootsCopy[r];
				}
				roots[i] = r;
			}

			__kernel void floodFillLabeling(int2 size, __global int *labels, __global const int *roots) {
				int i = get_global_id(1) * size.x + get_global_id(0);
				if (labels[i] >= 0) {
					labels[i] = roots[labels[i]];
				}
			}

			/* Marks the regions that hold a seed pixel of the mask. */
			__kernel void floodFillMap(__global const int *labels, int2 size, __read_only image2d_t mask, __global uchar *seeded) {
				int2 pos = (int2)(get_global_id(0), get_global_id(1));
				if (pos.x >= size.x || pos.y >= size.y) {
					return;
				}
				int label = labels[pos.y * size.x + pos.x];
				if (label >= 0 && read_imagef(mask, nearest, pos).x > 0.5f) {
					seeded[label] = 1;
				}
			}

			/* Sets every pixel of a seeded region in the mask. */
			__kernel void floodFillResult(__global const uchar *seeded, __global const int *labels, int2 size,
					__write_only image2d_t mask) {
				int2 pos = (int2)(get_global_id(0), get_global_id(1));
				int label = labels[pos.y * size.x + pos.x];
				if (label >= 0 && seeded[label]) {
					write_imagef(mask, pos, (float4)(1.0f));
				}
			}
			""";

	/**
	 * Hands out the program text unchanged, so whatever builds the program compiles every kernel
	 * above from this one string.
	 */
	@Override
	public String toString() {
		return SOURCE;
	}
}
