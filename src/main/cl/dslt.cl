// Kernels of DSLT3D_LINE2_CL, read from ImageJ's plugins folder. One work item per voxel,
// linear index z*wh + y*width + x.

// Integer coordinates off the volume are clamped to the edge voxel.
__constant sampler_t smp = CLK_NORMALIZED_COORDS_FALSE | CLK_ADDRESS_CLAMP_TO_EDGE | CLK_FILTER_NEAREST;

// Line response along (dx, dy, dz): the voxels from -r to r, rounded to the nearest voxel, times
// the filter weights deptable[|k|].
float line_sum(read_only image3d_t image, __global const float* deptable, int r, int x, int y, int z, float dx, float dy, float dz)
{
	float sum = 0.0f;
	for (int k = -r; k <= r; k++) {
		int4 p = (int4)((int)(x + k * dx + 0.5f), (int)(y + k * dy + 0.5f), (int)(z + k * dz + 0.5f), 0);
		sum += read_imagef(image, smp, p).x * deptable[abs(k)];
	}
	return sum;
}

// Keeps the largest response over the directions in MAX and its direction index in depth. The
// first direction starts the search.
__kernel void dslt_max(read_only image3d_t image, __global float* MAX, __global int* depth, __global const float* deptable,
		int r, int j, float dx, float dy, float dz, int width, int wh)
{
	int x = get_global_id(0);
	int y = get_global_id(1);
	int z = get_global_id(2);
	int i = z * wh + y * width + x;
	float sum = line_sum(image, deptable, r, x, y, z, dx, dy, dz);
	if (j == 0 || MAX[i] < sum) {
		MAX[i] = sum;
		depth[i] = j;
	}
}

// Adds the response along the best direction rotated by one angle (cosc, sinc), divided by the
// number of angles q2, so that MAX holds the mean after q2 calls.
__kernel void dslt_l2(read_only image3d_t image, __global float* MAX, __global const int* depth, __global const float* deptable,
		__global const float* table, int r, int q2, float cosc, float sinc, int width, int wh)
{
	int x = get_global_id(0);
	int y = get_global_id(1);
	int z = get_global_id(2);
	int i = z * wh + y * width + x;
	int d = depth[i];
	// sin lat, cos lat, sin long, cos long
	float slat = table[4 * d];
	float clat = table[4 * d + 1];
	float slong = table[4 * d + 2];
	float clong = table[4 * d + 3];
	float dx = cosc * clat * clong - sinc * slong;
	float dy = cosc * clat * slong + sinc * clong;
	float dz = -cosc * slat;
	MAX[i] += line_sum(image, deptable, r, x, y, z, dx, dy, dz) / q2;
}

__kernel void dslt_elem_min(__global const float* MAX, __global float* MIN, int width, int wh)
{
	int i = get_global_id(2) * wh + get_global_id(1) * width + get_global_id(0);
	MIN[i] = fmin(MIN[i], MAX[i]);
}

// 1 where the voxel exceeds the mean line response plus the weight c, else 0.
__kernel void dslt_binarize(read_only image3d_t image, __global const float* MIN, __global float* out, float c, int width, int wh)
{
	int x = get_global_id(0);
	int y = get_global_id(1);
	int z = get_global_id(2);
	int i = z * wh + y * width + x;
	out[i] = read_imagef(image, smp, (int4)(x, y, z, 0)).x > MIN[i] + c ? 1.0f : 0.0f;
}
