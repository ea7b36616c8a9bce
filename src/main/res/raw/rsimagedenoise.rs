// Depth map denoise kernel; ScriptC_rsImageDenoise runs it on the CPU.
#pragma version(1)
#pragma rs java_package_name(com.htc.matrix)

uchar *mDepthMapData;
float *mMask;
int mDepthWidth;
int mDepthHeight;
int mFilterType;   // 0 median, 1 mean, 2 mask-weighted
int mFilterSize;   // window is (2 * mFilterSize + 1) squared, clipped at the borders
