/*
 * Segments skin in face images and builds color-transfer lookup tables with OpenCL kernels, all
 * run on one background thread. Public methods put tasks on a shared queue while holding the
 * worker's lock. A face image task yields a skin profile: per-bin chroma tables and intensity
 * bounds held in device memory. A mapping task turns two profiles into a 256-entry intensity
 * table, 256 by 256 Cb and Cr tables and an optional blurred skin mask. A release task frees a
 * profile. The worker owns the context and kernels, so every device call happens there; init must
 * run before any other call.
 */
package com.htc.media.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.htc.computing.CLBuffer;
import com.htc.computing.CLImage2D;
import com.htc.computing.CLUtils;
import com.htc.computing.DeviceInfo;
import com.htc.computing.ImagePreviewer;
import com.htc.media.face.task.CreateFaceColorMappingInfoTask;
import com.htc.media.face.task.EmptyTask;
import com.htc.media.face.task.FaceImageTask;
import com.htc.media.face.task.ReleaseCLFaceProfileTask;
import com.htc.media.face.task.Task;
import com.htc.nio.BufferUtils;
import com.jogamp.common.nio.Buffers;
import com.jogamp.common.nio.PointerBuffer;
import com.jogamp.opencl.CLImageFormat;
import com.jogamp.opencl.CLImageFormat.ChannelType;
import com.jogamp.opencl.llb.CL;
import com.jogamp.opencl.llb.impl.CLImpl;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Public methods check the worker's stopped flag while holding the worker's mLock, then put a task
 * on mTaskQueue. Results and errors come back through a FaceColorShifterListener, which is called
 * on the worker thread.
 */
public class FaceColorShifter {
	/** Logging tag. */
	protected static final Logger LOG = Logger.getLogger(FaceColorShifter.class.getName());

	/**
	 * Android context that the worker passes to the kernel set when it compiles its OpenCL
	 * programs; set by init.
	 */
	private Context mContext = null;
	/**
	 * Optional preview target; when non-null, the worker renders the recolored source into it
	 * after building a mapping with a mask.
	 */
	private ImagePreviewer mImageViewer = null;
	/**
	 * Current worker, null before init and after release. Every public compute or release method
	 * locks on its mLock, so init must come first.
	 */
	private AnalysisImageThread mAnalysisImageThread = null;
	/**
	 * Shared between callers and the worker: producers put into it while holding the worker's
	 * mLock, run takes from it, and init clears it only after the old worker has exited.
	 */
	private final LinkedBlockingQueue<Task> mTaskQueue = new LinkedBlockingQueue<Task>();

	/**
	 * Starts a fresh worker, first stopping and joining any existing one. The old worker keeps
	 * taking tasks until its queue is empty, so join returns only after queued work has been
	 * answered, and the clear that follows drops nothing a caller is still waiting on. If join is
	 * interrupted, the interrupt flag is restored and init goes on without waiting further.
	 */
	public void init(Context context) throws UnsupportedOperationException {
		mContext = context;
		if (null != mAnalysisImageThread) {
			final AnalysisImageThread oldThread = mAnalysisImageThread;
			release();
			try {
				oldThread.join();
			} catch (InterruptedException e) {
				// Restores the interrupt status that join cleared, so the caller can still see it.
				Thread.currentThread().interrupt();
			}
		}
		mTaskQueue.clear();
		// The new thread sets up OpenCL inside run. Tasks queued before setup finishes wait in the
		// queue, and if setup fails they are answered with the error.
		mAnalysisImageThread = new AnalysisImageThread();
		mAnalysisImageThread.start();
	}

	/**
	 * Asks the worker to stop and forgets it. Tasks already queued still run; any later compute or
	 * release call needs init again.
	 */
	public void release() {
		mAnalysisImageThread.notifyToStop();
		mAnalysisImageThread = null;
	}

	/**
	 * Reads a device image back and uploads it to the preview. RGBA images go up as they are with
	 * GL_RGBA. Any other channel order is first converted by CLUtils.toInt8Buffer according to its
	 * channel data type and uploaded as single-channel GL_LUMINANCE. Does nothing when no viewer
	 * is set.
	 */
	protected void showImage(CL openCL, long commandQueue, CLImage2D clImage2d) {
		if (null != mImageViewer) {
			if (CLImageFormat.ChannelOrder.RGBA.equals(clImage2d.getImageFormat().getImageChannelOrder())) {
				mImageViewer.setUploadTexture(clImage2d.read(openCL, commandQueue), clImage2d.getImageSize(),
						GLES20.GL_RGBA);
			} else {
				mImageViewer.setUploadTexture(CLUtils.toInt8Buffer(clImage2d.read(openCL, commandQueue),
						clImage2d.getImageFormat().getImageChannelDataType()), clImage2d.getImageSize(),
						GLES20.GL_LUMINANCE);
			}
		}
	}

	/**
	 * Blocking form that always builds the face mask. It takes the destination rectangle before
	 * the destination coordinates and forwards both in the order computeMappingInfoSync expects.
	 */
	public FaceColorMappingInfo computeTransformSync(Bitmap src, int[] srcFaceDetectCoords, Rect srcFaceRect,
			Bitmap dst, Rect dstFaceRect, int[] dstFaceDetectCoords) throws InterruptedException, RuntimeException {
		return computeMappingInfoSync(src, srcFaceRect, srcFaceDetectCoords, dst, dstFaceRect, dstFaceDetectCoords,
				true);
	}

	/**
	 * Chains three blocking calls on the caller's thread: source profile, destination profile,
	 * then the mapping. Profiles live in device memory, so the finally block hands both back to
	 * the worker for release even when a later step throws. Each step takes the worker's lock
	 * separately, so other callers' tasks may run between steps.
	 */
	public FaceColorMappingInfo computeMappingInfoSync(Bitmap src, Rect srcFaceRect, int[] srcFaceDetectCoords, Bitmap dst,
			Rect dstFaceRect, int[] dstFaceDetectCoords, boolean isCreateFaceColorAreaMap) throws InterruptedException, RuntimeException {
		// Kept outside the try: if this throws, nothing exists yet that needs releasing.
		final CLSkinProfile srcFaceProfile = computeFaceProfileSync(src, srcFaceRect, srcFaceDetectCoords);
		CLSkinProfile dstFaceProfile = null;
		try {
			dstFaceProfile = computeFaceProfileSync(dst, dstFaceRect, dstFaceDetectCoords);
			final FaceColorMappingInfo info = computeFaceColorMappingInfoSync(src, srcFaceRect, srcFaceDetectCoords, srcFaceProfile, dst, dstFaceRect,
					dstFaceProfile, isCreateFaceColorAreaMap);
			return info;
		} finally {
			// Runs even when building the mapping failed. The destination profile is skipped only
			// if its own computation threw.
			releaseCLFaceProfileSync(srcFaceProfile);
			if (null != dstFaceProfile) {
				releaseCLFaceProfileSync(dstFaceProfile);
			}
		}
	}

	/**
	 * Blocks until the worker has released the profile's device buffers. The calling thread holds
	 * mLock for the whole wait, so the stop check and the enqueue cannot interleave with
	 * notifyToStop, and blocking calls from different threads run one at a time. An error reported
	 * by the worker is rethrown wrapped in a RuntimeException.
	 */
	public final void releaseCLFaceProfileSync(final CLSkinProfile buffer) throws InterruptedException, RuntimeException {
		final Object lock = new Object();
		final AtomicReference<Throwable> throwableReference = new AtomicReference<Throwable>();
		synchronized (mAnalysisImageThread.mLock) {
			if (mAnalysisImageThread.mStopped.get()) {
				throw new IllegalStateException("FaceColorShifter is released");
			}
			// The private monitor is taken before the task is queued and is given up only by
			// wait(). The worker's notifyAll must also take it, so it cannot fire before this
			// thread is waiting.
			synchronized (lock) {
				FaceColorShifterListener l = new FaceColorShifterListener() {
					@Override
					public void onCallback(Object info, Throwable t) {
						if (null != t) {
							// The listener runs on the worker thread; the AtomicReference carries
							// the error over to the waiting caller.
							throwableReference.set(t);
						}
						synchronized (lock) {
							lock.notifyAll();

						}
					}
				};
				releaseCLFaceProfileAsync(buffer, l);
				lock.wait();
			}
			// Checked after waking; null means the worker reported success.
			if (null != throwableReference.get()) {
				throw new RuntimeException(throwableReference.get());
			}
		}
	}

	/**
	 * Queues a release of the profile's device memory. The listener is called on the worker
	 * thread, with the task itself on success or with the error on failure. Throws
	 * IllegalStateException once the shifter is stopped. The release must go through the worker
	 * because the worker owns the OpenCL context.
	 */
	public void releaseCLFaceProfileAsync(final CLSkinProfile buffer, FaceColorShifterListener listener)
			throws InterruptedException {
		synchronized (mAnalysisImageThread.mLock) {
			if (mAnalysisImageThread.mStopped.get()) {
				throw new IllegalStateException("FaceColorShifter is released");
			}
			ReleaseCLFaceProfileTask task = new ReleaseCLFaceProfileTask(buffer, listener);
			mTaskQueue.put(task);
		}
	}

	/**
	 * Blocking form of a face image task: the worker crops the face, builds the skin mask and
	 * statistics, and the resulting profile is returned. The caller owns the profile and must pass
	 * it to releaseCLFaceProfileSync or releaseCLFaceProfileAsync, as computeMappingInfoSync does.
	 * Worker errors are rethrown wrapped in RuntimeException.
	 */
	public final CLSkinProfile computeFaceProfileSync(Bitmap src, Rect srcFaceRect, int[] srcFaceDetectCoords)
			throws InterruptedException, RuntimeException {
		final Object lock = new Object();
		final AtomicReference<CLSkinProfile> faceColorMappingInfoReference = new AtomicReference<CLSkinProfile>();
		final AtomicReference<Throwable> throwableReference = new AtomicReference<Throwable>();
		synchronized (mAnalysisImageThread.mLock) {
			if (mAnalysisImageThread.mStopped.get()) {
				throw new IllegalStateException("FaceColorShifter is released");
			}
			synchronized (lock) {
				FaceColorShifterListener l = new FaceColorShifterListener() {
					@Override
					public void onCallback(Object info, Throwable t) {
						if (null != t) {
							throwableReference.set(t);
						} else {
							faceColorMappingInfoReference.set((CLSkinProfile) info);
						}
						synchronized (lock) {
							lock.notifyAll();

						}
					}
				};
				// This task has no async counterpart, so it is queued here directly.
				final FaceImageTask srcFaceInfo = new FaceImageTask(src, srcFaceRect, srcFaceDetectCoords, l);
				mTaskQueue.put(srcFaceInfo);
				// Gives up the private monitor while waiting. The listener's notifyAll ends the
				// wait after it has stored either the profile or the error.
				lock.wait();
			}
			if (null != throwableReference.get()) {
				throw new RuntimeException(throwableReference.get());
			}
			return faceColorMappingInfoReference.get();
		}
	}

	/**
	 * Blocking form of computeFaceColorMappingInfoAsync: waits for the worker to build lookup
	 * tables from two existing profiles and returns them, or rethrows the worker's error wrapped
	 * in RuntimeException. Both profiles stay owned by the caller and are not released here.
	 */
	public final FaceColorMappingInfo computeFaceColorMappingInfoSync(Bitmap src, Rect srcFaceRect,
			int[] srcFaceDetectCoords, CLSkinProfile srcCbCrCLMaxMinBuffer, Bitmap dst, Rect dstFaceRect,
			CLSkinProfile dstCbCrCLMaxMinBuffer, boolean isCreateFaceMask) throws InterruptedException, RuntimeException {
		final Object lock = new Object();
		final AtomicReference<FaceColorMappingInfo> faceColorMappingInfoReference = new AtomicReference<FaceColorMappingInfo>();
		final AtomicReference<Throwable> throwableReference = new AtomicReference<Throwable>();
		synchronized (mAnalysisImageThread.mLock) {
			if (mAnalysisImageThread.mStopped.get()) {
				throw new IllegalStateException("FaceColorShifter is released");
			}
			synchronized (lock) {
				FaceColorShifterListener l = new FaceColorShifterListener() {
					@Override
					public void onCallback(Object info, Throwable t) {
						if (null != t) {
							throwableReference.set(t);
						} else {
							faceColorMappingInfoReference.set((FaceColorMappingInfo) info);
						}
						synchronized (lock) {
							lock.notifyAll();

						}
					}
				};

				// The async method takes mLock again, which is allowed because Java monitors are
				// reentrant.
				computeFaceColorMappingInfoAsync(src, srcFaceRect, srcFaceDetectCoords, srcCbCrCLMaxMinBuffer, dst,
						dstFaceRect, dstCbCrCLMaxMinBuffer, isCreateFaceMask, l);
				lock.wait();
			}

			if (null != throwableReference.get()) {
				throw new RuntimeException(throwableReference.get());
			}
			return faceColorMappingInfoReference.get();
		}
	}

	/**
	 * Queues a mapping task built from two computed profiles. The source FaceImageTask carries the
	 * face coordinates, which the worker reads only when isCreateFaceMask is true, to seed the
	 * skin flood fills; the destination task gets none. Only the combined task is queued, and the
	 * worker reports through its listener.
	 */
	public void computeFaceColorMappingInfoAsync(Bitmap src, Rect srcFaceRect, int[] srcFaceDetectCoords,
			CLSkinProfile srcCbCrCLMaxMinBuffer, Bitmap dst, Rect dstFaceRect, CLSkinProfile dstCbCrCLMaxMinBuffer,
			boolean isCreateFaceMask, FaceColorShifterListener listener) throws InterruptedException,
			IllegalStateException {
		synchronized (mAnalysisImageThread.mLock) {
			if (mAnalysisImageThread.mStopped.get()) {
				throw new IllegalStateException("FaceColorShifter is released");
			}
			final FaceImageTask srcFaceInfo = new FaceImageTask(src, srcFaceRect, srcFaceDetectCoords, listener);
			final FaceImageTask dstFaceInfo = new FaceImageTask(dst, dstFaceRect, null, listener);
			CreateFaceColorMappingInfoTask task = new CreateFaceColorMappingInfoTask(srcFaceInfo, dstFaceInfo,
					srcCbCrCLMaxMinBuffer, dstCbCrCLMaxMinBuffer, isCreateFaceMask, listener);
			mTaskQueue.put(task);
		}
	}

	/**
	 * Worker thread that owns every OpenCL object. The context, queue, compiled kernels and
	 * coverage pair table exist only as locals of run, so each device call, including profile
	 * releases, has to reach this thread as a queued task.
	 */
	private class AnalysisImageThread extends Thread {
		/**
		 * Guards the stopped check and the enqueue in the public methods against notifyToStop, so
		 * no task is queued after the stop has been announced.
		 */
		private final Object mLock = new Object();
		/**
		 * Set by notifyToStop, by a failed OpenCL setup and at the end of run; once true, the
		 * public methods refuse new tasks.
		 */
		private final AtomicBoolean mStopped = new AtomicBoolean();
		/**
		 * Eighty-one weights laid out row by row as a 9 by 9 grid, highest at the centre and zero
		 * along the border. The constructor divides each by 255, so 9 becomes about 0.0353.
		 */
		private final float[] mStructElementArray = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 6, 6, 6, 4, 0, 0,
				0, 4, 6, 7, 8, 7, 6, 4, 0, 0, 6, 7, 8, 9, 8, 7, 6, 0, 0, 6, 8, 9, 9, 9, 8, 6, 0, 0, 6, 7, 8, 9, 8, 7, 6,
				0, 0, 4, 6, 7, 8, 7, 6, 4, 0, 0, 0, 4, 6, 6, 6, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		public AnalysisImageThread() {
			super("AnalysisImageThread");
			// Runs once per worker, and each AnalysisImageThread has its own array, so repeated
			// init calls never divide twice.
			for (int i = 0; i < mStructElementArray.length; i++) {
				mStructElementArray[i] = mStructElementArray[i] / 255f;
			}
			setPriority(Thread.MAX_PRIORITY);
		}

		/**
		 * Applies a finished mapping to a source image for the preview. It uploads the three
		 * tables as read-only images, runs transformColor once per output pixel into a new RGBA
		 * image the size of the source, shows that image and frees every image it created. The
		 * mask and source image stay with the caller.
		 */
		private void showTransformResults(final CL openCL, final long context, final long commandQueue,
				final SkinColorKernels kernels, final float[] faceCenter, final CLImage2D sourceYuvImage,
				final CLImage2D maskImage, final FaceColorMappingInfo mappingInfo) {
			final CLImage2D destClImage2d = CLImage2D.createImage2D(openCL, context, new CLImageFormat(
					CLImageFormat.ChannelOrder.RGBA, CLImageFormat.ChannelType.UNORM_INT8), sourceYuvImage
					.getImageSize(), 0, CL.CL_MEM_READ_WRITE, null);

			final FloatBuffer texCoord = Buffers.newDirectFloatBuffer(2);
			final PointerBuffer globalWorkSize = PointerBuffer.allocateDirect(2);
			final IntBuffer errorBuffer = Buffers.newDirectIntBuffer(1);
			final long kernelTransformColor = kernels.transformColor;

			final ByteBuffer srcToDstIntensityMappingTable = mappingInfo.mYMappingBuffer;
			final ByteBuffer srcToDstCbMappingTable = mappingInfo.mCbMappingBuffer;
			final ByteBuffer srcToDstCrMappingTable = mappingInfo.mCrMappingBuffer;

			// The table is copied into the new image at creation, so it must be at position zero;
			// a capacity of 256 gives a 256 by 1 image.
			srcToDstIntensityMappingTable.rewind();
			final CLImage2D intensityMappingImage = CLImage2D.createImage2D(openCL, context, new CLImageFormat(
					CLImageFormat.ChannelOrder.R, CLImageFormat.ChannelType.UNORM_INT8), new Point(
					srcToDstIntensityMappingTable.capacity(), 1), srcToDstIntensityMappingTable.capacity() * 1,
					CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR, srcToDstIntensityMappingTable);
			CLUtils.checkForError(errorBuffer.get(0));
			// The Cb and Cr tables are 256 by 256 bytes with a row pitch of 256, matching the
			// layout buildChrominanceMappingImage reads back.
			final CLImage2D intensityCbMappingImage = CLImage2D.createImage2D(openCL, context, new CLImageFormat(
					CLImageFormat.ChannelOrder.R, CLImageFormat.ChannelType.UNORM_INT8), new Point(256, 256), 256,
					CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR, srcToDstCbMappingTable);
			final CLImage2D intensityCrMappingImage = CLImage2D.createImage2D(openCL, context, new CLImageFormat(
					CLImageFormat.ChannelOrder.R, CLImageFormat.ChannelType.UNORM_INT8), new Point(256, 256), 256,
					CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR, srcToDstCrMappingTable);

			CLUtils.bindMemObject(openCL, kernelTransformColor, sourceYuvImage.getHandle(), 0);
			texCoord.rewind();
			// Argument 1 is the size of one texel in normalized coordinates, e.g. 0.001953125 by
			// 0.00390625 for a 512 by 256 source.
			texCoord.put(1f / sourceYuvImage.getWidth()).put(1f / sourceYuvImage.getHeight()).rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernelTransformColor, 1, texCoord.capacity() * 4, texCoord));
			texCoord.rewind();
			// The same two-float buffer is reused for argument 2, the face centre given as
			// fractions of width and height. clSetKernelArg copies its value at call time, so the
			// overwrite does not disturb argument 1.
			texCoord.put(faceCenter).rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernelTransformColor, 2, texCoord.capacity() * 4, texCoord));
			CLUtils.bindMemObject(openCL, kernelTransformColor, intensityMappingImage.getHandle(), 3);
			CLUtils.bindMemObject(openCL, kernelTransformColor, intensityCbMappingImage.getHandle(), 4);
			CLUtils.bindMemObject(openCL, kernelTransformColor, intensityCrMappingImage.getHandle(), 5);
			CLUtils.bindMemObject(openCL, kernelTransformColor, maskImage.getHandle(), 6);
			CLUtils.bindMemObject(openCL, kernelTransformColor, destClImage2d.getHandle(), 7);

			globalWorkSize.rewind();
			// One work item per output pixel.
			globalWorkSize.put(destClImage2d.getWidth()).put(destClImage2d.getHeight());
			globalWorkSize.rewind();
			CLUtils.checkForError(openCL.clEnqueueNDRangeKernel(commandQueue, kernelTransformColor, 2, null,
					globalWorkSize, null, 0, null, null));
			showImage(openCL, commandQueue, destClImage2d);
			if (null != destClImage2d) {
				destClImage2d.release(openCL);
			}
			if (null != intensityMappingImage) {
				intensityMappingImage.release(openCL);
			}
			if (null != intensityCbMappingImage) {
				intensityCbMappingImage.release(openCL);
			}
			if (null != intensityCrMappingImage) {
				intensityCrMappingImage.release(openCL);
			}
		}

		/**
		 * Builds the three lookup tables for one source and destination profile pair. The
		 * 256-entry intensity table comes first and is uploaded as a 256 by 1 image, because both
		 * chroma kernels sample it. The Cb and Cr tables use the same kernel, chosen by the final
		 * flag. areaMap may be null when no mask was requested.
		 */
		private final FaceColorMappingInfo buildFaceColorMappingInfo(final CL openCL, final long context,
				final long commandQueue, final SkinColorKernels kernels, final CLSkinProfile srcCbCrCLMaxMinBuffer,
				final CLSkinProfile dstCbCrCLMaxMinBuffer, FaceColorAreaMap areaMap) {
			// Passed through to buildIntensityMappingBuffer; its single element becomes the
			// confidence stored in the result.
			final double[] confidentScore = new double[1];
			// One bin per 8-bit value, which also makes each chroma table 256 by 256.
			final int buildMappingTableCount = 256;
			final ByteBuffer intensityMappingBuffer = buildIntensityMappingBuffer(openCL, context, commandQueue,
					kernels, srcCbCrCLMaxMinBuffer, dstCbCrCLMaxMinBuffer, buildMappingTableCount, confidentScore);
			final IntBuffer errorBuffer = Buffers.newDirectIntBuffer(1);
			intensityMappingBuffer.rewind();
			final CLImage2D intensityMappingImage = CLImage2D.createImage2D(openCL, context, new CLImageFormat(
					CLImageFormat.ChannelOrder.R, CLImageFormat.ChannelType.UNORM_INT8), new Point(
					intensityMappingBuffer.capacity(), 1), intensityMappingBuffer.capacity() * 1,
					CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR, intensityMappingBuffer);
			CLUtils.checkForError(errorBuffer.get(0));
			final ByteBuffer cbMappingTableBuffer = buildChrominanceMappingImage(openCL, context, commandQueue,
					kernels, srcCbCrCLMaxMinBuffer.mCbFloatMaxBuffer, srcCbCrCLMaxMinBuffer.mCbFloatMediumBuffer,
					srcCbCrCLMaxMinBuffer.mCbFloatMinBuffer, dstCbCrCLMaxMinBuffer.mCbFloatMaxBuffer,
					dstCbCrCLMaxMinBuffer.mCbFloatMediumBuffer, dstCbCrCLMaxMinBuffer.mCbFloatMinBuffer,
					intensityMappingImage, buildMappingTableCount, false);

			final ByteBuffer crMappingTableBuffer = buildChrominanceMappingImage(openCL, context, commandQueue,
					kernels, srcCbCrCLMaxMinBuffer.mCrFloatMaxBuffer, srcCbCrCLMaxMinBuffer.mCrFloatMediumBuffer,
					srcCbCrCLMaxMinBuffer.mCrFloatMinBuffer, dstCbCrCLMaxMinBuffer.mCrFloatMaxBuffer,
					dstCbCrCLMaxMinBuffer.mCrFloatMediumBuffer, dstCbCrCLMaxMinBuffer.mCrFloatMinBuffer,
					intensityMappingImage, buildMappingTableCount, true);

			// The device copy is needed only while the chroma kernels run; the host ByteBuffer
			// itself goes into the result.
			if (null != intensityMappingImage) {
				intensityMappingImage.release(openCL);
			}
			return new FaceColorMappingInfo(confidentScore[0], intensityMappingBuffer, cbMappingTableBuffer,
					crMappingTableBuffer, areaMap);
		}

		/**
		 * Runs binaryMorphologicalOperation from src into dst over every dst pixel with the given
		 * threshold. Callers pass two distinct images and swap them between passes.
		 */
		private void binaryMorphologicalOperation(CL openCL, long commandQueue, CLImage2D src, SkinColorKernels kernels,
				CLImage2D dst, float threshold) {
			final PointerBuffer pMem = PointerBuffer.allocateDirect(1);
			final PointerBuffer globalWorkSize = PointerBuffer.allocateDirect(2);
			final long kernelFunction = kernels.binaryMorphologicalOperation;
			pMem.rewind();
			pMem.put(src.getHandle());
			pMem.rewind();
			// Memory objects are passed as a pointer-sized handle, so the argument size is
			// PointerBuffer.ELEMENT_SIZE.
			int result = openCL.clSetKernelArg(kernelFunction, 0, PointerBuffer.ELEMENT_SIZE, pMem.getBuffer());
			CLUtils.checkForError(result);
			pMem.rewind();
			pMem.put(dst.getHandle());
			pMem.rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernelFunction, 1, PointerBuffer.ELEMENT_SIZE, pMem.getBuffer()));
			CLUtils.setKernelArg(openCL, kernelFunction, 2, new float[] { threshold });

			globalWorkSize.rewind();
			globalWorkSize.put(dst.getWidth()).put(dst.getHeight());
			globalWorkSize.rewind();
			CLUtils.checkForError(openCL.clEnqueueNDRangeKernel(commandQueue, kernelFunction, 2, null, globalWorkSize,
					null, 0, null, null));
		}

		/**
		 * Builds a normalized 2D Gaussian covering three sigma on each side and reports its radius
		 * through maskSizePointer[0]. For sigma 5 the radius is ceil(15) = 15, so the mask is 31
		 * by 31 = 961 floats with its centre at index 15 + 15 * 31 = 480. Before normalization the
		 * centre weight is exp(0) = 1, and a neighbour one step away is exp(-1/50), about 0.980.
		 */
		float[] createBlurMask(float sigma, int[] maskSizePointer) {
			final float[] mask;
			int maskSize = (int) Math.ceil(3.0f * sigma);

			mask = new float[(maskSize * 2 + 1) * (maskSize * 2 + 1)];

			float r, s = 2.0f * sigma * sigma;
			float sum = 0;
			for (int a = -maskSize; a < (maskSize + 1); a++) {
				for (int b = -maskSize; b < (maskSize + 1); b++) {
					r = (float) Math.exp(-((a * a + b * b) / (s)));
					sum += r;
					// Stored row by row, with b as the row and a as the column; each row is 2 *
					// maskSize + 1 long.
					mask[a + maskSize + (b + maskSize) * (maskSize * 2 + 1)] = r;
				}
			}

			// Dividing by the total makes the weights sum to 1, so blurring a uniform region
			// leaves its value unchanged.
			for (int i = 0; i < (maskSize * 2 + 1) * (maskSize * 2 + 1); i++) {
				mask[i] /= sum;
			}
			maskSizePointer[0] = maskSize;
			return mask;
		}

		/**
		 * Blurs src into dst with a Gaussian of the given sigma. The host-built weights go into a
		 * read-only device buffer, the radius is passed as argument 3, and the kernel runs once
		 * per dst pixel. The weight buffer is released straight after enqueueing; OpenCL deletes a
		 * memory object only after the commands already queued on it have finished.
		 */
		private void gaussianBlur(CL openCL, long context, long commandQueue, CLImage2D src, SkinColorKernels kernels,
				CLImage2D dst, float sigma) {
			final PointerBuffer globalWorkSize = PointerBuffer.allocateDirect(2);
			int[] maskSizePointer = new int[1];
			final float[] mask = createBlurMask(sigma, maskSizePointer);
			final FloatBuffer maskBuffer = Buffers.newDirectFloatBuffer(mask);
			final IntBuffer errorBuffer = Buffers.newDirectIntBuffer(1);
			errorBuffer.rewind();
			maskBuffer.rewind();
			long maskClBuffer = openCL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR,
					maskBuffer.capacity() * 4, maskBuffer, errorBuffer);
			CLUtils.checkForError(errorBuffer.get(0));

			CLUtils.setKernelMemObjectArg(openCL, kernels.gaussianBlur, 0, src.getHandle());
			CLUtils.setKernelMemObjectArg(openCL, kernels.gaussianBlur, 1, dst.getHandle());
			CLUtils.setKernelMemObjectArg(openCL, kernels.gaussianBlur, 2, maskClBuffer);
			CLUtils.setKernelArg(openCL, kernels.gaussianBlur, 3, maskSizePointer);
			globalWorkSize.rewind();
			globalWorkSize.put(dst.getWidth()).put(dst.getHeight());
			globalWorkSize.rewind();
			int result = openCL.clEnqueueNDRangeKernel(commandQueue, kernels.gaussianBlur, 2, null, globalWorkSize, null, 0, null, null);
			CLUtils.checkForError(result);
			if (0 != maskClBuffer) {
				CLUtils.checkForError(openCL.clReleaseMemObject(maskClBuffer));
			}
		}

		/**
		 * Writes fillValue into destClImage2d over rect with the fillArea kernel, which also
		 * receives sourceClImage2d and the ignore-black flag. A rect that misses the image is
		 * logged and skipped. A rect with negative left or top, or with inverted sides, throws
		 * IllegalArgumentException. A rect that runs past the right or bottom edge is cut off
		 * there.
		 */
		private void fillArea(CL openCL, long commandQueue, SkinColorKernels kernels, Rect rect, float fillValue,
				boolean isIgnoreBlack, CLImage2D sourceClImage2d, CLImage2D destClImage2d) {
			final PointerBuffer pMem = PointerBuffer.allocateDirect(1);
			final PointerBuffer globalWorkSize = PointerBuffer.allocateDirect(2);
			final PointerBuffer globalOffset = PointerBuffer.allocateDirect(2);
			final long kernelFloodFillInit = kernels.fillArea;

			final FloatBuffer color = Buffers.newDirectFloatBuffer(1);
			// The intersection is written into interRect and rect is left unchanged; only the
			// yes-or-no answer is used.
			Rect interRect = new Rect(0, 0, destClImage2d.getWidth(), destClImage2d.getHeight());
			if (!interRect.intersect(rect)) {
				LOG.log(Level.WARNING,
						"Rectangle is not intersect with our destImage, ignore it: " + rect);
				return;
			}

			if (rect.width() < 0 || rect.height() < 0 || rect.left < 0 || rect.top < 0) {
				throw new IllegalArgumentException("The rect's with and height must equal or greater than 0: " + rect);
			}

			color.rewind();
			color.put(fillValue).rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernelFloodFillInit, 0, color.capacity() * 4, color));
			CLUtils.setKernelArg(openCL, kernelFloodFillInit, 1, new int[] { CLUtils.clBoolean(isIgnoreBlack) });
			CLUtils.setKernelMemObjectArg(openCL, kernelFloodFillInit, 2, sourceClImage2d);

			final int width;
			// Example: for a 256-pixel-wide image, a rect with left 250 and right 270 gets width
			// 256 - 250 = 6, so no work item falls outside the image.
			if (rect.right > destClImage2d.getWidth()) {
				width = destClImage2d.getWidth() - rect.left;
			} else {
				width = rect.width();
			}
			final int height;
			if (rect.bottom > destClImage2d.getHeight()) {
				height = destClImage2d.getHeight() - rect.top;
			} else {
				height = rect.height();
			}
			pMem.rewind();
			pMem.put(destClImage2d.getHandle());
			pMem.rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernelFloodFillInit, 3, PointerBuffer.ELEMENT_SIZE, pMem.getBuffer()));
			globalWorkSize.rewind();
			globalWorkSize.put(width).put(height);
			globalWorkSize.rewind();
			globalOffset.rewind();
			// The global offset makes work-item ids equal to image coordinates, so the kernel
			// needs no origin argument.
			globalOffset.put(rect.left).put(rect.top).rewind();
			LOG.log(Level.INFO,
					"Fill area with rect" + rect + ", source image: " + sourceClImage2d.getImageSize() + " dst image: "
							+ destClImage2d.getImageSize());
			CLUtils.checkForError(openCL.clEnqueueNDRangeKernel(commandQueue, kernelFloodFillInit, 2, globalOffset,
					globalWorkSize, null, 0, null, null));
		}

		/**
		 * Reports whether every pixel of sourceClImage2d inside rect is zero, as judged by the
		 * checkAllZero kernel. A one-byte device flag starts at 0, copied from the host, and the
		 * kernel runs once per pixel of rect at rect's offset. The result is true when the flag
		 * read back is still 0. Unlike fillArea, rect is not cut to the image.
		 */
		private boolean checkAllZero(CL openCL, long context, long commandQueue, SkinColorKernels kernels, Rect rect,
				CLImage2D sourceClImage2d) {
			final PointerBuffer globalWorkSize = PointerBuffer.allocateDirect(2);
			final PointerBuffer globalOffset = PointerBuffer.allocateDirect(2);

			if (rect.width() < 0 || rect.height() < 0 || rect.left < 0 || rect.top < 0) {
				throw new IllegalArgumentException("The rect's with and height must equal or greater than 0: " + rect);
			}
			final ByteBuffer isAllZeroResult = Buffers.newDirectByteBuffer(new byte[1]);
			isAllZeroResult.rewind();
			CLBuffer isAllZeroBuffer = CLBuffer.createBuffer(openCL, context, isAllZeroResult.capacity() * 1,
					CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_WRITE_ONLY, isAllZeroResult);
			CLUtils.setKernelMemObjectArg(openCL, kernels.checkAllZero, 0, sourceClImage2d);
			CLUtils.setKernelArg(openCL, kernels.checkAllZero, 1, isAllZeroBuffer);
			globalWorkSize.rewind();
			globalWorkSize.put(rect.width()).put(rect.height());
			globalWorkSize.rewind();
			globalOffset.rewind();
			globalOffset.put(rect.left).put(rect.top).rewind();
			int result = openCL.clEnqueueNDRangeKernel(commandQueue, kernels.checkAllZero, 2, globalOffset, globalWorkSize, null, 0, null, null);
			CLUtils.checkForError(result);
			isAllZeroResult.rewind();
			// A blocking read, so the flag reflects the finished kernel before it is tested.
			isAllZeroBuffer.read(openCL, commandQueue, isAllZeroResult, true);
			if (null != isAllZeroBuffer) {
				isAllZeroBuffer.release(openCL);
			}
			return 0 == isAllZeroResult.get(0);
		}

		/**
		 * Writes fillValue into destClImage2d inside the polygon formed by pointCount points from
		 * pointBuffer. The points are copied into a read-only device buffer and the kernel runs
		 * once per image pixel. Callers pass 4 mouth points with fill 0 to cut the mouth out of a
		 * skin mask.
		 */
		private void fillAreaByPolygon(CL openCL, long context, long commandQueue, SkinColorKernels kernels,
				IntBuffer pointBuffer, int pointCount, float fillValue, CLImage2D destClImage2d) {
			final PointerBuffer globalWorkSize = PointerBuffer.allocateDirect(2);
			final double startTime = CLUtils.getSeconds();
			pointBuffer.rewind();
			// The size is capacity times four bytes, so the whole buffer is copied whatever its
			// position.
			CLBuffer pointsClBuffer = CLBuffer.createBuffer(openCL, context, pointBuffer.capacity() * 4,
					CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_READ_ONLY, pointBuffer);

			CLUtils.setKernelMemObjectArg(openCL, kernels.fillAreaByPolygon, 0, pointsClBuffer);
			CLUtils.setKernelArg(openCL, kernels.fillAreaByPolygon, 1, new int[] { pointCount });
			CLUtils.setKernelArg(openCL, kernels.fillAreaByPolygon, 2, new float[] { fillValue });

			CLUtils.setKernelMemObjectArg(openCL, kernels.fillAreaByPolygon, 3, destClImage2d);
			globalWorkSize.rewind();
			globalWorkSize.put(destClImage2d.getWidth()).put(destClImage2d.getHeight());
			globalWorkSize.rewind();
			int result = openCL.clEnqueueNDRangeKernel(commandQueue, kernels.fillAreaByPolygon, 2, null, globalWorkSize, null, 0, null, null);
			CLUtils.checkForError(result);
			if (null != pointsClBuffer) {
				pointsClBuffer.release(openCL);
			}
			LOG.log(Level.INFO, "Spend " + (CLUtils.getSeconds() - startTime) + " seconds to fill area by polygon");
		}

		/**
		 * Enqueues cleanImage once per pixel of clImage2d; floodFill uses it to prepare a new mask
		 * before seeds are written into it.
		 */
		private void cleanImage(CL openCL, long commandQueue, SkinColorKernels kernels, CLImage2D clImage2d) {
			final PointerBuffer globalWorkSize = PointerBuffer.allocateDirect(2);
			CLUtils.setKernelMemObjectArg(openCL, kernels.cleanImage, 0, clImage2d.getHandle());

			globalWorkSize.rewind();
			globalWorkSize.put(clImage2d.getWidth()).put(clImage2d.getHeight()).rewind();
			openCL.clEnqueueNDRangeKernel(commandQueue, kernels.cleanImage, 2, null, globalWorkSize, null, 0, null,
					null);
		}

		/**
		 * Grows a region mask through repeated parallel labeling passes and returns it. Seed rects
		 * write 1 from containPixelRectArray and 0 from notContainPixelRectArray.
		 * fillAreaClMaskImage feeds the init kernel, and a whole-image fill of 1 is used when it
		 * is null. maxDiff goes to the region fill kernel as argument 2. The loop stops once a
		 * pass leaves the result flag below 1, or after 17 passes. The result is baseClMaskImage
		 * when given, otherwise a new R8 image the caller must release.
		 */
		private CLImage2D floodFill(final CL openCL, final long context, final long commandQueue,
				final SkinColorKernels kernels, final long fourWayKernel, final CLImage2D sourceClImage2d,
				CLImage2D fillAreaClMaskImage, final boolean ignoreBlack, final Point size, final Rect notIntersectRect,
				final float maxDiff, final Rect[] containPixelRectArray, final Rect[] notContainPixelRectArray,
				final CLImage2D baseClMaskImage) {
			final PointerBuffer globalWorkSize = PointerBuffer.allocateDirect(2);
			final PointerBuffer centerGlobalWorkSize = PointerBuffer.allocateDirect(2);
			final PointerBuffer centerWorkOffset = PointerBuffer.allocateDirect(2);
			final long kernelFourWayRegionFill = fourWayKernel;

			final ByteBuffer byteBuffer = Buffers.newDirectByteBuffer(1);
			final double startTime = CLUtils.getSeconds();
			int loopCount = 0;
			// Start indices alternate by pass parity: pass 0 uses 0, pass 1 uses 4, pass 2 uses 0
			// again.
			int[][] startIndexArray = { new int[] { 0 }, new int[] { 4 }, };
			CLImage2D clImage2d = null;
			if (null == baseClMaskImage) {
				clImage2d = CLImage2D.createImage2D(openCL, context,
						new CLImageFormat(CLImageFormat.ChannelOrder.R, CLImageFormat.ChannelType.UNORM_INT8), size, 0,
						CL.CL_MEM_READ_WRITE, null);
				cleanImage(openCL, commandQueue, kernels, clImage2d);
			} else {
				clImage2d = baseClMaskImage;
			}

			// Scratch storage sized from the mask: three int buffers at 4 bytes per pixel and one
			// byte map at 1 byte per pixel. A 512 by 512 mask needs 1 MiB per int buffer and 256
			// KiB for the map.
			CLBuffer dbufClBufferPing = CLBuffer.createBuffer(openCL, context, clImage2d.getWidth()
					* clImage2d.getHeight() * 4, CL.CL_MEM_READ_WRITE, null);
			CLBuffer irArrayClBufferPong = CLBuffer.createBuffer(openCL, context, clImage2d.getWidth()
					* clImage2d.getHeight() * 4, CL.CL_MEM_READ_WRITE, null);
			CLBuffer irArrayClBufferPing = CLBuffer.createBuffer(openCL, context, clImage2d.getWidth()
					* clImage2d.getHeight() * 4, CL.CL_MEM_READ_WRITE, null);
			CLBuffer duplicateMapBuffer = CLBuffer.createBuffer(openCL, context, clImage2d.getWidth()
					* clImage2d.getHeight() * 1, CL.CL_MEM_READ_WRITE, null);
			int[] size1i = new int[2];
			size1i[0] = clImage2d.getWidth();
			size1i[1] = clImage2d.getHeight();
			// Records that the fill-area image was created here, so only such an image is released
			// at the end; a caller's image is left alone.
			boolean isLocalVariableFilledImage = false;
			if (null == fillAreaClMaskImage) {
				fillAreaClMaskImage = CLImage2D.createImage2D(openCL, context, clImage2d.getImageFormat(),
						clImage2d.getImageSize(), clImage2d.getRowPitch(), CL.CL_MEM_READ_WRITE, null);
				//Fill all area
				fillArea(openCL, commandQueue, kernels, new Rect(0, 0, clImage2d.getWidth(), clImage2d.getHeight()),
						1.0f, false, sourceClImage2d, fillAreaClMaskImage);
				isLocalVariableFilledImage = true;
			}
			CLBuffer resultFlag = CLBuffer.createBuffer(openCL, context, byteBuffer.capacity() * 1, CL.CL_MEM_WRITE_ONLY,
					null);

			// Seeds that meet notIntersectRect are dropped, so when the background pass passes the
			// face rectangle, seed rows over the face never start a region. Rects with negative
			// left or top are skipped here instead of letting fillArea throw.
			for (Rect pixelRect : containPixelRectArray) {
				if (null != notIntersectRect && notIntersectRect.intersect(pixelRect)) {
					continue;
				}
				//Fill contain pixel areas
				if (pixelRect.left >= 0 && pixelRect.top >= 0) {
					fillArea(openCL, commandQueue, kernels, pixelRect, 1.0f, ignoreBlack, sourceClImage2d, clImage2d);
				}
			}

			if (null != notContainPixelRectArray) {
				for (Rect pixelRect : notContainPixelRectArray) {
					if (pixelRect.left >= 0 && pixelRect.top >= 0) {
						fillArea(openCL, commandQueue, kernels, pixelRect, 0.0f, false, sourceClImage2d, clImage2d);
					}
				}
			}

			// fill center
			centerGlobalWorkSize.put(clImage2d.getWidth() - 2).put(clImage2d.getHeight() - 2).rewind();

			globalWorkSize.rewind().put(clImage2d.getWidth()).put(clImage2d.getHeight()).rewind();
			// The region fill covers the interior only, starting at (1, 1) with each axis reduced
			// by 2, so every work item's four neighbours lie inside the image; a 512 by 512 mask
			// gives a 510 by 510 range.
			centerWorkOffset.rewind().put(1L).put(1L).rewind();

			// image texture
			CLUtils.setKernelMemObjectArg(openCL, kernels.floodFillInit, 0, fillAreaClMaskImage);
			CLUtils.setKernelArg(openCL, kernels.floodFillInit, 1, size1i);

			CLUtils.setKernelMemObjectArg(openCL, kernels.floodFillInit, 2, dbufClBufferPing);
			CLUtils.setKernelMemObjectArg(openCL, kernels.floodFillInit, 3, irArrayClBufferPing);

			CLUtils.setKernelArg(openCL, kernels.floodFillInit, 4, duplicateMapBuffer);
			globalWorkSize.rewind();
			// The init kernel fills the working buffers from the fill-area image once, before the
			// passes start.
			int result = openCL.clEnqueueNDRangeKernel(commandQueue, kernels.floodFillInit, 2, null, globalWorkSize,
					null, 0, null, null);
			CLUtils.checkForError(result);

			// Arguments that stay fixed across passes are bound once here; only argument 6 of the
			// region fill kernel changes per pass.
			CLUtils.setKernelArg(openCL, kernelFourWayRegionFill, 0, sourceClImage2d);
			CLUtils.setKernelArg(openCL, kernelFourWayRegionFill, 1, size1i);

			CLUtils.setKernelArg(openCL, kernelFourWayRegionFill, 2, new float[] { maxDiff });
			CLUtils.setKernelArg(openCL, kernelFourWayRegionFill, 3, dbufClBufferPing);
			CLUtils.setKernelArg(openCL, kernelFourWayRegionFill, 4, irArrayClBufferPing);
			CLUtils.setKernelArg(openCL, kernelFourWayRegionFill, 5, resultFlag);

			CLUtils.setKernelArg(openCL, kernels.floodFillAnalysis, 0, size1i); // size

			CLUtils.setKernelArg(openCL, kernels.floodFillAnalysis, 1, dbufClBufferPing);
			// The analysis kernel gets both label arrays: pong holds the snapshot copied after
			// each fill pass, and ping is the one the fill writes.
			CLUtils.setKernelArg(openCL, kernels.floodFillAnalysis, 2, irArrayClBufferPong);

			CLUtils.setKernelArg(openCL, kernels.floodFillAnalysis, 3, irArrayClBufferPing);

			CLUtils.setKernelArg(openCL, kernels.floodFillLabeling, 0, size1i);

			CLUtils.setKernelArg(openCL, kernels.floodFillLabeling, 1, dbufClBufferPing);
			CLUtils.setKernelArg(openCL, kernels.floodFillLabeling, 2, irArrayClBufferPing);

			// Each pass resets the flag without blocking, runs the region fill, reads the flag
			// back with a blocking read, snapshots ping into pong, and quits if nothing raised the
			// flag; otherwise it runs analysis and labeling before the next pass. The queue runs
			// commands in order, so the blocking read also means the reset and the fill are done.
			do {
				byteBuffer.rewind();
				byteBuffer.put((byte) 0).rewind();
				// A non-blocking write; byteBuffer is next touched by the blocking read below,
				// which on the in-order queue completes only after this write.
				openCL.clEnqueueWriteBuffer(commandQueue, resultFlag.getHandle(), CLUtils.clBoolean(false), 0,
						byteBuffer.capacity() * 1, byteBuffer, 0, null, null);

				CLUtils.setKernelArg(openCL, kernelFourWayRegionFill, 6, startIndexArray[loopCount % 2]);

				centerWorkOffset.rewind();
				centerGlobalWorkSize.rewind();
				CLUtils.checkForError(openCL.clEnqueueNDRangeKernel(commandQueue, kernelFourWayRegionFill, 2,
						centerWorkOffset, centerGlobalWorkSize, null, 0, null, null));

				byteBuffer.rewind();
				openCL.clEnqueueReadBuffer(commandQueue, resultFlag.getHandle(), CLUtils.clBoolean(true), 0,
						byteBuffer.capacity() * 1, byteBuffer, 0, null, null);

				// The copy is enqueued before the break test, so pong is current even after the
				// final pass.
				CLUtils.checkForError(openCL.clEnqueueCopyBuffer(commandQueue, irArrayClBufferPing.getHandle(),
						irArrayClBufferPong.getHandle(), 0, 0, irArrayClBufferPong.getBytesCount(), 0, null, null));

				if (byteBuffer.get(0) < 1) {
					break;
				}

				globalWorkSize.rewind();
				CLUtils.checkForError(openCL.clEnqueueNDRangeKernel(commandQueue, kernels.floodFillAnalysis, 2, null,
						globalWorkSize, null, 0, null, null));

				globalWorkSize.rewind();
				CLUtils.checkForError(openCL.clEnqueueNDRangeKernel(commandQueue, kernels.floodFillLabeling, 2, null,
						globalWorkSize, null, 0, null, null));

				// Counts passes that found changes. With the loopCount <= 16 condition at most 17
				// region fill passes run, and the log below reports the count.
				++loopCount;
			} while (loopCount <= 16);

			// After the loop, the map kernel receives the labels, the mask and the duplicate map.
			// The result kernel then gets the duplicate map, the labels and the mask over the full
			// image, with the offset reset to (0, 0).
			CLUtils.setKernelMemObjectArg(openCL, kernels.floodFillMap, 0, dbufClBufferPing);
			CLUtils.setKernelArg(openCL, kernels.floodFillMap, 1, size1i);
			CLUtils.setKernelMemObjectArg(openCL, kernels.floodFillMap, 2, clImage2d);
			CLUtils.setKernelArg(openCL, kernels.floodFillMap, 3, duplicateMapBuffer);
			globalWorkSize.rewind();
			CLUtils.checkForError(openCL.clEnqueueNDRangeKernel(commandQueue, kernels.floodFillMap, 2, centerWorkOffset,
					globalWorkSize, null, 0, null, null));

			CLUtils.setKernelMemObjectArg(openCL, kernels.floodFillResult, 0, duplicateMapBuffer);
			CLUtils.setKernelMemObjectArg(openCL, kernels.floodFillResult, 1, dbufClBufferPing);
			CLUtils.setKernelArg(openCL, kernels.floodFillResult, 2, size1i);
			CLUtils.setKernelMemObjectArg(openCL, kernels.floodFillResult, 3, clImage2d);
			centerWorkOffset.rewind().put(0L).put(0L).rewind();
			globalWorkSize.rewind();
			CLUtils.checkForError(openCL.clEnqueueNDRangeKernel(commandQueue, kernels.floodFillResult, 2,
					centerWorkOffset, globalWorkSize, null, 0, null, null));

			// Scratch buffers are released after both kernels are enqueued; clImage2d is kept
			// because it is the return value.
			if (null != resultFlag) {
				resultFlag.release(openCL);
			}

			if (isLocalVariableFilledImage) {
				fillAreaClMaskImage.release(openCL);
			}

			if (null != dbufClBufferPing) {
				dbufClBufferPing.release(openCL);
			}

			if (null != irArrayClBufferPong) {
				irArrayClBufferPong.release(openCL);
			}

			if (null != irArrayClBufferPing) {
				irArrayClBufferPing.release(openCL);
			}
			if (null != duplicateMapBuffer) {
				duplicateMapBuffer.release(openCL);
			}

			LOG.log(Level.INFO,
					"Spend " + loopCount + " iterations and " + (CLUtils.getSeconds() - startTime) + " seconds to fill area");
			return clImage2d;
		}

		/**
		 * Builds a binary mouth mask for the whole face image. Two one-int device counters collect
		 * sums through computeGlobalMouthReference, and the averages of those sums give a ratio
		 * from which makeMouthMask's diffFactor is derived. Two morphological passes then bounce
		 * through a scratch image so the result ends in mouthMaskImage, which the caller must
		 * release.
		 */
		private CLImage2D createMouthMask(final CL openCL, final long context, final long commandQueue,
				final SkinColorKernels kernels, final CLImage2D yuvFaceImage, final int bins) {
			CLImage2D mouthMaskImage = CLImage2D.createImage2D(openCL, context, new CLImageFormat(
					CLImageFormat.ChannelOrder.R, CLImageFormat.ChannelType.UNORM_INT8), yuvFaceImage.getImageSize(),
					0, CL.CL_MEM_READ_WRITE, null);

			CLImage2D swapImage = CLImage2D.createImage2D(openCL, context, mouthMaskImage.getImageFormat(),
					mouthMaskImage.getImageSize(), 0, CL.CL_MEM_READ_WRITE, null);
			final IntBuffer errorBuffer = Buffers.newDirectIntBuffer(1);
			
			final IntBuffer reusedBuffer = Buffers.newDirectIntBuffer(new int[1]);
			final PointerBuffer globalWorkSize = PointerBuffer.allocateDirect(2);
			long globalSum1Buffer = 0;
			long globalSum2Buffer = 0;
			// Turns both device sums into per-pixel averages; a 512 by 512 image has 262144
			// pixels.
			final long totalPixelCount = yuvFaceImage.getWidth() * yuvFaceImage.getHeight();
			
			reusedBuffer.rewind();
			errorBuffer.rewind();
			// Each counter starts from the zero in reusedBuffer, copied at creation.
			globalSum1Buffer = openCL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
					reusedBuffer.capacity() * 4, reusedBuffer, errorBuffer);
			CLUtils.checkForError(errorBuffer.get(0));
			
			reusedBuffer.rewind();
			errorBuffer.rewind();
			globalSum2Buffer = openCL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
					reusedBuffer.capacity() * 4, reusedBuffer, errorBuffer);
			CLUtils.checkForError(errorBuffer.get(0));
			CLUtils.setKernelMemObjectArg(openCL, kernels.computeGlobalMouthReference, 0, yuvFaceImage.getHandle()); 
			CLUtils.setKernelMemObjectArg(openCL, kernels.computeGlobalMouthReference, 1, globalSum1Buffer); 
			CLUtils.setKernelMemObjectArg(openCL, kernels.computeGlobalMouthReference, 2, globalSum2Buffer);
			globalWorkSize.rewind();
			globalWorkSize.put(yuvFaceImage.getWidth()).put(yuvFaceImage.getHeight()).rewind();
			int result = openCL.clEnqueueNDRangeKernel(commandQueue, kernels.computeGlobalMouthReference, 2, null, globalWorkSize, null, 0, null, null);
			CLUtils.checkForError(result);
			reusedBuffer.rewind();
			// Blocking reads, which on the in-order queue also wait for the summing kernel.
			CLUtils.checkForError(openCL.clEnqueueReadBuffer(commandQueue, globalSum1Buffer, CLUtils.clBoolean(true), 0,
					reusedBuffer.capacity() * 4, reusedBuffer, 0, null, null));
			// Integer division: a sum of 31457280 over 262144 pixels gives 120.
			final long mouthAverageI = (reusedBuffer.get(0) & 0xFFFFFFFF) / totalPixelCount;
			
			reusedBuffer.rewind();
			CLUtils.checkForError(openCL.clEnqueueReadBuffer(commandQueue, globalSum2Buffer, CLUtils.clBoolean(true), 0,
					reusedBuffer.capacity() * 4, reusedBuffer, 0, null, null));
			final long globalAverageCr = (reusedBuffer.get(0) & 0xFFFFFFFF) / totalPixelCount;
			
			final float averageIntensityRatio;
			// With a non-positive Cr average the ratio is the intensity average itself, which
			// avoids dividing by zero.
			if (globalAverageCr <= 0) {
				averageIntensityRatio = mouthAverageI;
			} else {
				averageIntensityRatio = (float) mouthAverageI / globalAverageCr;
			}
			
			// Example: averages 120 and 150 give a ratio of 0.8, and with 256 bins diffFactor =
			// 0.95 * 0.8 / 255, about 0.00298.
			final float diffFactor = 0.95f * (averageIntensityRatio / (bins - 1));
			
			CLUtils.setKernelMemObjectArg(openCL, kernels.makeMouthMask, 0, yuvFaceImage.getHandle());
			CLUtils.setKernelMemObjectArg(openCL, kernels.makeMouthMask, 1, mouthMaskImage.getHandle());
			CLUtils.setKernelArg(openCL, kernels.makeMouthMask, 2, new float[] { diffFactor });
			globalWorkSize.rewind();
			globalWorkSize.put(yuvFaceImage.getWidth()).put(yuvFaceImage.getHeight()).rewind();
			CLUtils.checkForError(openCL.clEnqueueNDRangeKernel(commandQueue, kernels.makeMouthMask, 2, null, globalWorkSize, null, 0, null, null));
			// The first pass writes into swapImage with threshold 5 and the second writes back
			// into mouthMaskImage with threshold 2, so swapImage can be released afterwards.
			binaryMorphologicalOperation(openCL, commandQueue, mouthMaskImage, kernels, swapImage, 5f);
			binaryMorphologicalOperation(openCL, commandQueue, swapImage, kernels, mouthMaskImage, 2f);
			
			if (null != swapImage) {
				swapImage.release(openCL);
			}
			
			if (0L != globalSum1Buffer) {
				CLUtils.checkForError(openCL.clReleaseMemObject(globalSum1Buffer));
			}
			if (0L != globalSum2Buffer) {
				CLUtils.checkForError(openCL.clReleaseMemObject(globalSum2Buffer));
			}
			return mouthMaskImage;
		}
		
		/**
		 * Builds a new R8 mask the size of clImage2d with makeMaskImageByMinMaxBuffer. The kernel
		 * is fed the profile's per-bin Cb and Cr max, medium and min float buffers and its overall
		 * intensity max and min. The caller owns the returned image; the profile's buffers are
		 * only bound, not released.
		 */
		private CLImage2D createMaskByMinMaxBuffer(final CL openCL, final long context, final long commandQueue, final SkinColorKernels kernels, 
				final CLImage2D clImage2d, final CLSkinProfile cbCrCLMaxMinBuffer) {
			final long cbMaxBuffer = cbCrCLMaxMinBuffer.mCbFloatMaxBuffer;
			final long cbMinBuffer = cbCrCLMaxMinBuffer.mCbFloatMinBuffer;
			final long crMaxBuffer = cbCrCLMaxMinBuffer.mCrFloatMaxBuffer;
			final long crMinBuffer = cbCrCLMaxMinBuffer.mCrFloatMinBuffer;

			CLImage2D maskImage = CLImage2D.createImage2D(openCL, context, new CLImageFormat(
					CLImageFormat.ChannelOrder.R, CLImageFormat.ChannelType.UNORM_INT8), clImage2d.getImageSize(), 0,
					CL.CL_MEM_READ_WRITE, null);
			final PointerBuffer pMem = PointerBuffer.allocateDirect(1);
			final PointerBuffer globalWorkSize = PointerBuffer.allocateDirect(2);
			long kernel = kernels.makeMaskImageByMinMaxBuffer;
			final FloatBuffer floatBuffer = Buffers.newDirectFloatBuffer(1);
			final float maxIntensity = cbCrCLMaxMinBuffer.mIntensityMaxValue;
			final float minIntensity = cbCrCLMaxMinBuffer.mIntensityMinValue;
			
			pMem.rewind();
			pMem.put(clImage2d.getHandle());
			pMem.rewind();
			int result = openCL.clSetKernelArg(kernel, 0, PointerBuffer.ELEMENT_SIZE, pMem.getBuffer());
			CLUtils.checkForError(result);
			pMem.rewind();
			pMem.put(cbMaxBuffer);
			pMem.rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernel, 1, PointerBuffer.ELEMENT_SIZE,
					pMem.getBuffer()));
			CLUtils.setKernelMemObjectArg(openCL, kernel, 2, cbCrCLMaxMinBuffer.mCbFloatMediumBuffer);
			pMem.rewind();
			pMem.put(cbMinBuffer);
			pMem.rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernel, 3, PointerBuffer.ELEMENT_SIZE,
					pMem.getBuffer()));
			pMem.rewind();
			pMem.put(crMaxBuffer);
			pMem.rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernel, 4, PointerBuffer.ELEMENT_SIZE,
					pMem.getBuffer()));
			CLUtils.setKernelMemObjectArg(openCL, kernel, 5, cbCrCLMaxMinBuffer.mCrFloatMediumBuffer);
			pMem.rewind();
			pMem.put(crMinBuffer);
			pMem.rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernel, 6, PointerBuffer.ELEMENT_SIZE,
					pMem.getBuffer()));
			floatBuffer.rewind();
			// Scalar floats are passed by value from a one-element buffer. The buffer is reused
			// for argument 8 because clSetKernelArg copies the value.
			floatBuffer.put(maxIntensity).rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernel, 7, floatBuffer.capacity() * 4, floatBuffer));
			floatBuffer.rewind();
			floatBuffer.put(minIntensity).rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernel, 8, floatBuffer.capacity() * 4, floatBuffer));
			CLUtils.bindMemObject(openCL, kernel, maskImage.getHandle(), 9);
			globalWorkSize.rewind();
			globalWorkSize.put(maskImage.getWidth()).put(maskImage.getHeight());
			globalWorkSize.rewind();
			CLUtils.checkForError(openCL.clEnqueueNDRangeKernel(commandQueue, kernel, 2,  null,
					globalWorkSize, null, 0, null, null));
			return maskImage;
		}
		
		/**
		 * Builds a read-only table of every value pair (min, max) with 0 <= min < max <= 255,
		 * stored as consecutive ints: (0,1), (0,2), ..., (0,255), (1,2), and so on. That is 255 *
		 * 256 / 2 = 32640 pairs, hence 65280 ints. run creates it once and reuses it for every
		 * profile.
		 */
		private CLBuffer createCoverageComputingPairBuffer(final CL openCL, final long context, final long commandQueue) {
			final IntBuffer pairs = Buffers.newDirectIntBuffer(65280);
			pairs.rewind();
			for (int min = 0; min < 256; ++min) {
				for (int max = min + 1; max < 256; ++max) {
					pairs.put(min);
					pairs.put(max);
				}
			}
			pairs.rewind();
			CLBuffer result = CLBuffer.createBuffer(openCL, context, pairs.capacity() * 4, 
					CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR, pairs);
			return result;
		}

		
		/**
		 * Sets the first count ints of buffer to fillValue, one work item per element; count must
		 * not exceed the buffer's length in ints.
		 */
		private void fillIntBuffer(CL openCL, long context, long commandQueue, SkinColorKernels kernels,
				CLBuffer buffer, int count, int fillValue) {
			final PointerBuffer globalWorkSize = PointerBuffer.allocateDirect(1);
			CLUtils.setKernelMemObjectArg(openCL, kernels.fillIntBuffer, 0, buffer);
			CLUtils.setKernelArg(openCL, kernels.fillIntBuffer, 1, new int[] { fillValue });
			globalWorkSize.rewind();
			globalWorkSize.put(count).rewind();
			int result = openCL.clEnqueueNDRangeKernel(commandQueue, kernels.fillIntBuffer, 1, null, globalWorkSize,
					null, 0, null, null);
			CLUtils.checkForError(result);
		}
		

		/**
		 * Derives intensity statistics from a 256-bin histogram per channel. accumulateBuffer
		 * fills a per-channel running table plus the min and max buffers. findMinCoverage tests
		 * every pair from coveragePairBuffer against minCoverage, and sumByRange and average then
		 * work on the chosen range. Only channel 0 is read back, as {min, lower bound, medium,
		 * upper bound, max, pixel count}.
		 */
		private int[] findMinCoverage(final CL openCL, final long context, final long commandQueue, final SkinColorKernels kernels,
				final CLBuffer coveragePairBuffer, final int channels, final long histogramBuffer, final float minCoverage) {
			final double startTime = CLUtils.getSeconds();
			final int valueCount = 256;
			final CLBuffer runningMaxMinRangeBuffer = CLBuffer.createBuffer(openCL, context, channels * valueCount * 4, CL.CL_MEM_READ_WRITE, null);
			// Three ints per channel in resultBuffer; findMinCoverage and sumByRange both get the
			// stride 3.
			final int maxMinRangeSize = channels * 3;
			final CLBuffer resultBuffer = CLBuffer.createBuffer(openCL, context, maxMinRangeSize * 4, CL.CL_MEM_READ_WRITE, null);
			final IntBuffer minResultBuffer = Buffers.newDirectIntBuffer(1);
			final IntBuffer maxResultBuffer = Buffers.newDirectIntBuffer(1);
			final IntBuffer mediumResultBuffer = Buffers.newDirectIntBuffer(1);
			final IntBuffer rangeResultBuffer = Buffers.newDirectIntBuffer(3);
			
			final PointerBuffer globalWorkSize = PointerBuffer.allocateDirect(2);
			final IntBuffer pixelCountResultBuffer = Buffers.newDirectIntBuffer(1);
			final CLBuffer minBuffer = CLBuffer.createBuffer(openCL, context, channels * 4, CL.CL_MEM_READ_WRITE, null);
			final CLBuffer maxBuffer = CLBuffer.createBuffer(openCL, context, channels * 4, CL.CL_MEM_READ_WRITE, null);
			
			final CLBuffer sumBuffer = CLBuffer.createBuffer(openCL, context, channels * 4, CL.CL_MEM_READ_WRITE, null);

			// Order matters: every slot first becomes Integer.MAX_VALUE, then the first channels
			// slots go back to 0. With one channel, resultBuffer starts as {0, MAX_VALUE,
			// MAX_VALUE}.
			fillIntBuffer(openCL, context, commandQueue, kernels, resultBuffer, maxMinRangeSize, Integer.MAX_VALUE); 
			fillIntBuffer(openCL, context, commandQueue, kernels, resultBuffer, channels, 0);
			fillIntBuffer(openCL, context, commandQueue, kernels, sumBuffer, channels, 0);
			
			CLUtils.setKernelMemObjectArg(openCL, kernels.accumulateBuffer, 0, histogramBuffer);
			CLUtils.setKernelMemObjectArg(openCL, kernels.accumulateBuffer, 1, runningMaxMinRangeBuffer);
			CLUtils.setKernelArg(openCL, kernels.accumulateBuffer, 2, new int[]{valueCount});
			CLUtils.setKernelMemObjectArg(openCL, kernels.accumulateBuffer, 3, minBuffer);
			CLUtils.setKernelMemObjectArg(openCL, kernels.accumulateBuffer, 4, maxBuffer);
			globalWorkSize.rewind();
			globalWorkSize.put(channels).rewind();
			int result = openCL.clEnqueueNDRangeKernel(commandQueue, kernels.accumulateBuffer, 1, null, globalWorkSize, null, 0, null, null);
			CLUtils.checkForError(result);
			
			CLUtils.setKernelMemObjectArg(openCL, kernels.findMinCoverage, 0, coveragePairBuffer);
			CLUtils.setKernelMemObjectArg(openCL, kernels.findMinCoverage, 1, runningMaxMinRangeBuffer);
			CLUtils.setKernelArg(openCL, kernels.findMinCoverage, 2, new int[]{valueCount});
			CLUtils.setKernelArg(openCL, kernels.findMinCoverage, 3, new float[]{minCoverage});
			CLUtils.setKernelMemObjectArg(openCL, kernels.findMinCoverage, 4, resultBuffer);
			globalWorkSize.rewind();
			// One work item per channel and per pair in coveragePairBuffer.
			globalWorkSize.put(channels).put(32640).rewind(); // 255*256/2 = 32640
			CLUtils.checkForError(openCL.clEnqueueNDRangeKernel(commandQueue, kernels.findMinCoverage, 2, null, globalWorkSize, null, 0, null, null));
			
			CLUtils.setKernelMemObjectArg(openCL, kernels.sumByRange, 0, histogramBuffer);
			CLUtils.setKernelMemObjectArg(openCL, kernels.sumByRange, 1, runningMaxMinRangeBuffer);
			CLUtils.setKernelArg(openCL, kernels.sumByRange, 2, new int[]{valueCount});
			CLUtils.setKernelMemObjectArg(openCL, kernels.sumByRange, 3, resultBuffer);
			CLUtils.setKernelArg(openCL, kernels.sumByRange, 4, new int[]{3});
			CLUtils.setKernelMemObjectArg(openCL, kernels.sumByRange, 5, sumBuffer);
			globalWorkSize.rewind();
			globalWorkSize.put(channels).put(valueCount).rewind(); 
			CLUtils.checkForError(openCL.clEnqueueNDRangeKernel(commandQueue, kernels.sumByRange, 2, null, globalWorkSize, null, 0, null, null));
			
			CLUtils.setKernelMemObjectArg(openCL, kernels.average, 0, sumBuffer); 
			CLUtils.setKernelMemObjectArg(openCL, kernels.average, 1, runningMaxMinRangeBuffer); 
			CLUtils.setKernelArg(openCL, kernels.average, 2, new int[]{valueCount});
			CLUtils.setKernelMemObjectArg(openCL, kernels.average, 3, resultBuffer); 
			CLUtils.setKernelArg(openCL, kernels.average, 4, new int[]{3});
			globalWorkSize.rewind();
			globalWorkSize.put(channels).rewind(); 
			CLUtils.checkForError(openCL.clEnqueueNDRangeKernel(commandQueue, kernels.average, 1, null, globalWorkSize, null, 0, null, null));
			
			pixelCountResultBuffer.rewind();
			// The offset valueCount * 4 - 4 = 1020 bytes selects entry 255 of channel 0's running
			// table, which is returned as the pixel count.
			openCL.clEnqueueReadBuffer(commandQueue, runningMaxMinRangeBuffer.getHandle(), CLUtils.clBoolean(false), valueCount * 4 - 4, 4, pixelCountResultBuffer, 0, null, null);
			rangeResultBuffer.rewind();
			openCL.clEnqueueReadBuffer(commandQueue, resultBuffer.getHandle(), CLUtils.clBoolean(false), 0, 12, rangeResultBuffer, 0, null, null);
			mediumResultBuffer.rewind();
			openCL.clEnqueueReadBuffer(commandQueue, sumBuffer.getHandle(), CLUtils.clBoolean(false), 0, 4, mediumResultBuffer, 0, null, null);
			minResultBuffer.rewind();
			openCL.clEnqueueReadBuffer(commandQueue, minBuffer.getHandle(), CLUtils.clBoolean(false), 0, 4, minResultBuffer, 0, null, null);
			maxResultBuffer.rewind();
			// Only this last read blocks. On the in-order queue, its completion means the four
			// earlier non-blocking reads have finished too, so all host buffers are filled before
			// they are used.
			openCL.clEnqueueReadBuffer(commandQueue, maxBuffer.getHandle(), CLUtils.clBoolean(true), 0, 4, maxResultBuffer, 0, null, null);
			
			if (null != runningMaxMinRangeBuffer) {
				runningMaxMinRangeBuffer.release(openCL);
			}
			if (null != resultBuffer) {
				resultBuffer.release(openCL);
			}
			if (null != sumBuffer) {
				sumBuffer.release(openCL);
			}
			if (null != minBuffer) {
				minBuffer.release(openCL);
			}
			if (null != maxBuffer) {
				maxBuffer.release(openCL);
			}
			LOG.log(Level.INFO, "Spend " + (CLUtils.getSeconds() - startTime) + " to find min coverage by kernel");
			// Six values; computeCbCrStatistics divides the first five by 255.
			return new int[] {minResultBuffer.get(0), rangeResultBuffer.get(0), mediumResultBuffer.get(0), rangeResultBuffer.get(1),
				maxResultBuffer.get(0), pixelCountResultBuffer.get(0)};
		}
		
		/**
		 * Builds one face's skin profile. The skin mask starts from a flood fill seeded at the
		 * face seeds; the mouth polygon and mouth mask are cut from it, and a hair fill from four
		 * points is removed when it misses the centre strip. The statistics kernel then fills
		 * per-bin Cb and Cr bounds, sums and counts inside the mask. findMinCoverage picks
		 * intensity bounds at 0.85 coverage, and the int tables become float tables. The profile
		 * takes over the six float tables and the count table.
		 */
		private CLSkinProfile computeCbCrStatistics(CL openCL, long context, long commandQueue, CLBuffer coverageBuffer,
				SkinColorKernels kernels, CLImage2D faceYuvImage, Rect[][] skinSeedRects, IntBuffer contourPointBuffer,
				IntBuffer leftEyeContourPointBuffer, IntBuffer mouthContourPointBuffer, IntBuffer rightEyeContourPointBuffer,
				Point[] leftAndRightUpHairPoint, final ChannelType grayFaceImageType, int hairRangeHeight) {
			final long kernelFaceColorYUVStatics = kernels.computeCbCrStatistics;
			final long kernelCbCrBoundb = kernels.normalizeCbCrStatistics;

			final IntBuffer cbMax = Buffers.newDirectIntBuffer(256);
			final IntBuffer cbMin = Buffers.newDirectIntBuffer(256);
			final IntBuffer pixelCount = Buffers.newDirectIntBuffer(256);

			long cbMaxBuffer = 0;
			long cbMinBuffer = 0;
			long crMaxBuffer = 0;
			long crMinBuffer = 0;
			long cbSumBuffer = 0;
			long crSumBuffer = 0;
			long yPixelCountBuffer = 0;
			long cbMediumBuffer = 0;
			long cbFloatMaxBuffer = 0;
			long cbFloatMinBuffer = 0;
			long crFloatMaxBuffer = 0;
			long crFloatMinBuffer = 0;
			long crFloatMediumBuffer = 0;
			long crMediumBuffer = 0;
			long cbFloatMediumBuffer = 0;

			final PointerBuffer pMem = PointerBuffer.allocateDirect(1);
			final PointerBuffer globalWorkSize = PointerBuffer.allocateDirect(2);

			IntBuffer ioIntBuffer = Buffers.newDirectIntBuffer(1);
			// Rounded centre of the face image, used for the hair strip test.
			Point faceImageCenterPoint = new Point(Math.round(faceYuvImage.getWidth() * 0.5f), Math.round(faceYuvImage.getHeight() * 0.5f));

			final IntBuffer errorBuffer = Buffers.newDirectIntBuffer(1);
			// The flood fills run on this RGB copy, while the statistics kernel reads
			// faceYuvImage.
			CLImage2D faceRgbImage = CLImage2D.createImage2D(openCL, context, faceYuvImage.getImageFormat(),
					faceYuvImage.getImageSize(), faceYuvImage.getRowPitch(), CL.CL_MEM_READ_WRITE, null);
			CLUtils.simpleImageFilter(openCL, commandQueue, kernels.covertYuvToRgbImage, faceYuvImage, faceRgbImage);

			// Per-bin start values: max starts at -32768 and min at 32767, so the first pixel in a
			// bin replaces both, while counts and sums start at zero. Each device buffer below
			// copies its host array at creation, so one host array seeds several buffers.
			BufferUtils.fill(cbMax, -32768);
			BufferUtils.fill(cbMin, 32767);
			BufferUtils.fill(pixelCount, 0);

			cbMax.rewind();
			errorBuffer.rewind();
			// crMaxBuffer is seeded from cbMax, since Cb and Cr bounds share the same start
			// values.
			crMaxBuffer = openCL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
					cbMax.capacity() * 4, cbMax, errorBuffer);
			CLUtils.checkForError(errorBuffer.get(0));

			cbMin.rewind();
			errorBuffer.rewind();
			crMinBuffer = openCL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
					cbMin.capacity() * 4, cbMin, errorBuffer);
			CLUtils.checkForError(errorBuffer.get(0));

			cbMax.rewind();
			errorBuffer.rewind();
			cbMaxBuffer = openCL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
					cbMax.capacity() * 4, cbMax, errorBuffer);
			CLUtils.checkForError(errorBuffer.get(0));

			cbMin.rewind();
			errorBuffer.rewind();
			cbMinBuffer = openCL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
					cbMin.capacity() * 4, cbMin, errorBuffer);
			CLUtils.checkForError(errorBuffer.get(0));

			pixelCount.rewind();
			errorBuffer.rewind();
			yPixelCountBuffer = openCL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
					pixelCount.capacity() * 4, pixelCount, errorBuffer);
			CLUtils.checkForError(errorBuffer.get(0));

			pixelCount.rewind();
			errorBuffer.rewind();
			cbSumBuffer = openCL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
					pixelCount.capacity() * 4, pixelCount, errorBuffer);
			CLUtils.checkForError(errorBuffer.get(0));

			pixelCount.rewind();
			errorBuffer.rewind();
			crSumBuffer = openCL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
					pixelCount.capacity() * 4, pixelCount, errorBuffer);
			CLUtils.checkForError(errorBuffer.get(0));

			pixelCount.rewind();
			errorBuffer.rewind();
			cbMediumBuffer = openCL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
					pixelCount.capacity() * 4, pixelCount, errorBuffer);
			CLUtils.checkForError(errorBuffer.get(0));

			ioIntBuffer.rewind();
			ioIntBuffer.put(Integer.MIN_VALUE).rewind();
			pixelCount.rewind();
			errorBuffer.rewind();
			crMediumBuffer = openCL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
					pixelCount.capacity() * 4, pixelCount, errorBuffer);
			CLUtils.checkForError(errorBuffer.get(0));

			// The float tables exist only on the device and are filled later by
			// normalizeCbCrStatisticsBuffer, so no host data is copied.
			errorBuffer.rewind();
			cbFloatMaxBuffer = openCL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, pixelCount.capacity() * 4, null,
					errorBuffer);
			CLUtils.checkForError(errorBuffer.get(0));

			errorBuffer.rewind();
			cbFloatMinBuffer = openCL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, pixelCount.capacity() * 4, null,
					errorBuffer);
			CLUtils.checkForError(errorBuffer.get(0));

			errorBuffer.rewind();
			crFloatMaxBuffer = openCL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, pixelCount.capacity() * 4, null,
					errorBuffer);
			errorBuffer.rewind();
			crFloatMinBuffer = openCL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, pixelCount.capacity() * 4, null,
					errorBuffer);
			CLUtils.checkForError(errorBuffer.get(0));

			errorBuffer.rewind();
			cbFloatMediumBuffer = openCL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, pixelCount.capacity() * 4, null,
					errorBuffer);
			CLUtils.checkForError(errorBuffer.get(0));

			errorBuffer.rewind();
			crFloatMediumBuffer = openCL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, pixelCount.capacity() * 4, null,
					errorBuffer);
			CLUtils.checkForError(errorBuffer.get(0));

			// 256 bins feed the diffFactor calculation in createMouthMask.
			CLImage2D mouthMaskImage = createMouthMask(openCL, context, commandQueue, kernels, faceYuvImage, 256);
			
			// Skin region: seeded from skinSeedRects[0] (centre, a point above the brow, under the
			// eyes) and blocked by skinSeedRects[1] (the brow box), with ignoreBlack on and
			// maxDiff 14.885.
			CLImage2D fillAreaClImage2d = floodFill(openCL, context, commandQueue, kernels,
					kernels.floodFillScanning, faceRgbImage, null, true, faceRgbImage.getImageSize(), null,
					14.885f, skinSeedRects[0], skinSeedRects[1], null);
			// remove mouth
			fillAreaByPolygon(openCL, context, commandQueue, kernels, mouthContourPointBuffer, 4, 0, fillAreaClImage2d);
			// Applies the mouth mask to the skin mask through cleanAreaByMask.
			CLUtils.simpleImageFilter(openCL, commandQueue, kernels.cleanAreaByMask, mouthMaskImage,
					fillAreaClImage2d);
			
			// Remove the hair area unless it overlaps the face center
			CLImage2D temp2ClImage2d = floodFill(openCL, context, commandQueue, kernels,
					kernels.floodFillScanning, faceRgbImage, null, false, fillAreaClImage2d.getImageSize(), null,
					11.75f, computeHairReferenceRect(leftAndRightUpHairPoint), null, null);
			// A 2-pixel-wide strip running from a quarter of the image height above the centre
			// down to the centre; for a 256 by 256 image it is (127, 64, 129, 128).
			Rect rect = new Rect(faceImageCenterPoint.x - 1, Math.round(faceImageCenterPoint.y
					- faceRgbImage.getHeight() * 0.25f), faceImageCenterPoint.x + 1, faceImageCenterPoint.y);
			// True means the hair region has no pixel in the strip, and only then is the hair area
			// taken out of the skin mask.
			if (checkAllZero(openCL, context, commandQueue, kernels, rect, temp2ClImage2d)) {
				CLUtils.simpleImageFilter(openCL, commandQueue, kernels.cleanAreaByMask, temp2ClImage2d,
						fillAreaClImage2d);
			} else {
				LOG.log(Level.INFO, "Hair mask is overlap with face centent, ignore hair mask");
			}
			
			pMem.rewind();
			pMem.put(faceYuvImage.getHandle());
			pMem.rewind();
			// Statistics kernel arguments are the face image, Cb max and min, Cr max and min,
			// per-bin pixel counts, Cb and Cr sums, and the skin mask as argument 8.
			CLUtils.checkForError(openCL.clSetKernelArg(kernelFaceColorYUVStatics, 0, PointerBuffer.ELEMENT_SIZE,
					pMem.getBuffer()));

			pMem.rewind();
			pMem.put(cbMaxBuffer);
			pMem.rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernelFaceColorYUVStatics, 1, PointerBuffer.ELEMENT_SIZE,
					pMem.getBuffer()));

			pMem.rewind();
			pMem.put(cbMinBuffer);
			pMem.rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernelFaceColorYUVStatics, 2, PointerBuffer.ELEMENT_SIZE,
					pMem.getBuffer()));

			pMem.rewind();
			pMem.put(crMaxBuffer);
			pMem.rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernelFaceColorYUVStatics, 3, PointerBuffer.ELEMENT_SIZE,
					pMem.getBuffer()));

			pMem.rewind();
			pMem.put(crMinBuffer);
			pMem.rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernelFaceColorYUVStatics, 4, PointerBuffer.ELEMENT_SIZE,
					pMem.getBuffer()));

			pMem.rewind();
			pMem.put(yPixelCountBuffer);
			pMem.rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernelFaceColorYUVStatics, 5, PointerBuffer.ELEMENT_SIZE,
					pMem.getBuffer()));

			CLUtils.bindMemObject(openCL, kernelFaceColorYUVStatics, cbSumBuffer, 6);
			CLUtils.bindMemObject(openCL, kernelFaceColorYUVStatics, crSumBuffer, 7);
			CLUtils.setKernelMemObjectArg(openCL, kernelFaceColorYUVStatics, 8, fillAreaClImage2d);

			globalWorkSize.rewind();
			globalWorkSize.put(faceYuvImage.getWidth()).put(faceYuvImage.getHeight());
			globalWorkSize.rewind();
			CLUtils.checkForError(openCL.clEnqueueNDRangeKernel(commandQueue, kernelFaceColorYUVStatics, 2, null,
					globalWorkSize, null, 0, null, null));
			
			
			// One channel over the 256-bin count table, with coverage 0.85.
			final int[] maxMinRangeArray = findMinCoverage(openCL, context, commandQueue, kernels, coverageBuffer,
					1, yPixelCountBuffer, 0.85f);
			// Bins become intensities in 0..1; bin 102, for example, gives 0.4.
			final float minIntensity = (maxMinRangeArray[0]) / 255f;
			final float innerMinIntensity = (maxMinRangeArray[1]) / 255f;
			final float mediumIntensity = (maxMinRangeArray[2]) / 255f;
			final float innerMaxIntensity = (maxMinRangeArray[3]) / 255f;
			final float maxIntensity = (maxMinRangeArray[4]) / 255f;
			final int pixelSum = maxMinRangeArray[5];
			
			// Each bin's medium comes from its sum and count; this has to run before the medium
			// tables are normalized below.
			this.computeCbCrMediumBuffer(openCL, commandQueue, context, kernels, 256, cbSumBuffer,
					yPixelCountBuffer, cbMediumBuffer);
			this.computeCbCrMediumBuffer(openCL, commandQueue, context, kernels, 256, crSumBuffer,
					yPixelCountBuffer, crMediumBuffer);

			// Each int table becomes a float table with 255 passed as the scale argument; the int
			// originals are released afterwards.
			this.normalizeCbCrStatisticsBuffer(openCL, commandQueue, kernelCbCrBoundb, 256, cbMaxBuffer,
					cbFloatMaxBuffer);
			this.normalizeCbCrStatisticsBuffer(openCL, commandQueue, kernelCbCrBoundb, 256, cbMinBuffer,
					cbFloatMinBuffer);
			this.normalizeCbCrStatisticsBuffer(openCL, commandQueue, kernelCbCrBoundb, 256, crMaxBuffer,
					crFloatMaxBuffer);
			this.normalizeCbCrStatisticsBuffer(openCL, commandQueue, kernelCbCrBoundb, 256, crMinBuffer,
					crFloatMinBuffer);

			this.normalizeCbCrStatisticsBuffer(openCL, commandQueue, kernelCbCrBoundb, 256, cbMediumBuffer,
					cbFloatMediumBuffer);
			this.normalizeCbCrStatisticsBuffer(openCL, commandQueue, kernelCbCrBoundb, 256, crMediumBuffer,
					crFloatMediumBuffer);


			
			// Intermediate int tables and images are released here. yPixelCountBuffer and the six
			// float tables are kept, because the profile takes them over.
			if (0 != crMaxBuffer) {
				CLUtils.checkForError(openCL.clReleaseMemObject(crMaxBuffer));
			}

			if (0 != crMinBuffer) {
				CLUtils.checkForError(openCL.clReleaseMemObject(crMinBuffer));
			}

			if (0 != cbMaxBuffer) {
				CLUtils.checkForError(openCL.clReleaseMemObject(cbMaxBuffer));
			}

			if (0 != cbMinBuffer) {
				CLUtils.checkForError(openCL.clReleaseMemObject(cbMinBuffer));
			}

			if (0 != cbSumBuffer) {
				CLUtils.checkForError(openCL.clReleaseMemObject(cbSumBuffer));
			}

			if (0 != crSumBuffer) {
				CLUtils.checkForError(openCL.clReleaseMemObject(crSumBuffer));
			}

			if (0 != cbMediumBuffer) {
				CLUtils.checkForError(openCL.clReleaseMemObject(cbMediumBuffer));
			}

			if (0 != crMediumBuffer) {
				CLUtils.checkForError(openCL.clReleaseMemObject(crMediumBuffer));
			}
			
			if (null != mouthMaskImage) {
				mouthMaskImage.release(openCL);
			}

			if (null != fillAreaClImage2d) {
				fillAreaClImage2d.release(openCL);
			}

			if (null != faceRgbImage) {
				faceRgbImage.release(openCL);
			}

			if (null != temp2ClImage2d) {
				temp2ClImage2d.release(openCL);
			}

			return new CLSkinProfile(cbFloatMaxBuffer, cbFloatMediumBuffer, cbFloatMinBuffer, crFloatMaxBuffer,
					crFloatMediumBuffer, crFloatMinBuffer, yPixelCountBuffer, maxIntensity, 
					mediumIntensity, minIntensity, innerMaxIntensity, innerMinIntensity, pixelSum);
		}

		/**
		 * Converts a bufferSize-entry int table into a float table, one work item per entry,
		 * passing bufferSize - 1 (255 for 256 entries) as a float scale.
		 */
		private void normalizeCbCrStatisticsBuffer(CL openCL, long commandQueue, long kernel, int bufferSize,
				long clintBuffer, long clfloatBuffer) {
			final PointerBuffer pMem = PointerBuffer.allocateDirect(1);
			final PointerBuffer globalWorkSize = PointerBuffer.allocateDirect(1);
			final FloatBuffer floatBuffer = Buffers.newDirectFloatBuffer(1);
			pMem.rewind();
			pMem.put(clintBuffer);
			pMem.rewind();
			int result = openCL.clSetKernelArg(kernel, 0, PointerBuffer.ELEMENT_SIZE,
					pMem.getBuffer());
			CLUtils.checkForError(result);
			pMem.rewind();
			pMem.put(clfloatBuffer);
			pMem.rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernel, 1, PointerBuffer.ELEMENT_SIZE,
					pMem.getBuffer()));
			floatBuffer.rewind();
			floatBuffer.put(bufferSize - 1).rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernel, 2, floatBuffer.capacity() * 4, floatBuffer));

			globalWorkSize.rewind();
			globalWorkSize.put(bufferSize).rewind();
			CLUtils.checkForError(openCL.clEnqueueNDRangeKernel(commandQueue, kernel, 1, null, globalWorkSize, null, 0,
					null, null));
		}

		/**
		 * Runs computeCbCrMedium with one work item per bin, combining the sum and count tables
		 * into the medium table; all three buffers are indexed by bin, so each needs bufferSize
		 * ints.
		 */
		private void computeCbCrMediumBuffer(CL openCL, long commandQueue, long context, SkinColorKernels kernels,
				int bufferSize, long sumClBuffer, long countClBuffer, long mediumClBuffer) {
			final PointerBuffer globalWorkSize = PointerBuffer.allocateDirect(1);
			long kernel = kernels.computeCbCrMedium;
			CLUtils.bindMemObject(openCL, kernel, sumClBuffer, 0);
			CLUtils.bindMemObject(openCL, kernel, countClBuffer, 1);
			CLUtils.bindMemObject(openCL, kernel, mediumClBuffer, 2);

			globalWorkSize.rewind();
			globalWorkSize.put(bufferSize).rewind();
			int result = openCL.clEnqueueNDRangeKernel(commandQueue, kernel, 1, null, globalWorkSize, null, 0, null,
					null);
			CLUtils.checkForError(result);
		}

		/**
		 * Builds a bufferSize by bufferSize chroma lookup table on the device and returns it as
		 * host bytes. The kernel gets one channel's source and destination max, median and min
		 * tables, the intensity table image, the step 1 / (bufferSize - 1) and a Cr flag, and runs
		 * once per table entry. The result is read back with a blocking read into a direct buffer
		 * of bufferSize squared bytes, rewound for the caller.
		 */
		private ByteBuffer buildChrominanceMappingImage(final CL openCL, final long context,
				final long commandQueue, final SkinColorKernels kernels, final long srcMaxClBuffer,
				final long srcMedianClBuffer, final long srcMinClBuffer, final long dstMaxClBuffer,
				final long dstMedianClBuffer, final long dstMinClBuffer, final CLImage2D yTableClImage2d,
				final int bufferSize, final boolean isCrChannel) {

			final IntBuffer errorBuffer = Buffers.newDirectIntBuffer(1);
			final long mappingKernel = kernels.makeChrominanceMappingImage;
			final FloatBuffer floatBuffer = Buffers.newDirectFloatBuffer(1);
			final int bufferHeight = bufferSize - 1;
			final ByteBuffer chrominanceMappingBuffer = Buffers.newDirectByteBuffer(bufferSize * bufferSize);
			final PointerBuffer globalWorkSize = PointerBuffer.allocateDirect(2);
			final PointerBuffer region = PointerBuffer.allocateDirect(3);
			final PointerBuffer origin = PointerBuffer.allocateDirect(3);

			chrominanceMappingBuffer.rewind();
			CLImage2D chrominanceMappingImage = CLImage2D.createImage2D(openCL, context, new CLImageFormat(
					CLImageFormat.ChannelOrder.R, CLImageFormat.ChannelType.UNORM_INT8),
					new Point(bufferSize, bufferSize), 0, CL.CL_MEM_WRITE_ONLY, null);

			CLUtils.bindMemObject(openCL, mappingKernel, srcMaxClBuffer, 0);
			CLUtils.bindMemObject(openCL, mappingKernel, srcMedianClBuffer, 1);
			CLUtils.bindMemObject(openCL, mappingKernel, srcMinClBuffer, 2);

			CLUtils.bindMemObject(openCL, mappingKernel, dstMaxClBuffer, 3);
			CLUtils.bindMemObject(openCL, mappingKernel, dstMedianClBuffer, 4);
			CLUtils.bindMemObject(openCL, mappingKernel, dstMinClBuffer, 5);
			CLUtils.bindMemObject(openCL, mappingKernel, yTableClImage2d.getHandle(), 6);
			floatBuffer.rewind();
			// With 256 entries the step is 1/255, about 0.00392.
			floatBuffer.put(1.0f / bufferHeight).rewind();

			int result = openCL.clSetKernelArg(mappingKernel, 7, floatBuffer.capacity() * 4, floatBuffer);
			CLUtils.checkForError(result);

			CLUtils.bindMemObject(openCL, mappingKernel, chrominanceMappingImage.getHandle(), 8);

			CLUtils.setKernelArg(openCL, mappingKernel, 9, new int[] { CLUtils.clBoolean(isCrChannel) });

			globalWorkSize.rewind();
			globalWorkSize.put(bufferSize).put(bufferSize).rewind();
			CLUtils.checkForError(openCL.clEnqueueNDRangeKernel(commandQueue, mappingKernel, 2, null, globalWorkSize,
					null, 0, null, null));

			origin.rewind();
			origin.put(0L).put(0L).put(0L).rewind();

			region.rewind();
			region.put(chrominanceMappingImage.getWidth()).put(chrominanceMappingImage.getHeight()).put(1L).rewind();

			errorBuffer.rewind();
			globalWorkSize.rewind();
			chrominanceMappingBuffer.rewind();
			// The row pitch is bufferSize bytes, one byte per R8 texel, so 256 rows of 256 bytes
			// fill the 65536-byte buffer.
			CLUtils.checkForError(openCL.clEnqueueReadImage(commandQueue, chrominanceMappingImage.getHandle(),
					CLUtils.clBoolean(true), origin, region, bufferSize * 1, 0, chrominanceMappingBuffer, 0,
					null, null));

			if (null != chrominanceMappingImage) {
				chrominanceMappingImage.release(openCL);
			}
			chrominanceMappingBuffer.rewind();
			return chrominanceMappingBuffer;
		}

		/**
		 * Divides the source inner intensity range by the destination's; 1.47 or more counts as
		 * wide to narrow. Example: a source inner range of 0.2..0.8 and a destination range of
		 * 0.3..0.6 give 0.6 / 0.3 = 2.0. A zero destination range gives Infinity, which passes
		 * this test. When both ranges are zero the result is NaN, which fails both tests.
		 */
		private boolean isWideToNarrow(final CLSkinProfile srcBuffer, final CLSkinProfile dstBuffer) {
			float scale = (srcBuffer.mIntensityInnerMaxValue - srcBuffer.mIntensityInnerMinValue)
					/ (dstBuffer.mIntensityInnerMaxValue - dstBuffer.mIntensityInnerMinValue);
			LOG.log(Level.INFO, "95% src to dst scale: " + scale);
			return scale >= 1.47;
		}

		/**
		 * Same ratio; 1.043 or less counts as equal or narrow to wide, e.g. 0.3 / 0.3 = 1.0.
		 * Ratios between 1.043 and 1.47 match neither test.
		 */
		private boolean isEqualOrNarrowToWide(final CLSkinProfile srcBuffer, final CLSkinProfile dstBuffer) {
			float scale = (srcBuffer.mIntensityInnerMaxValue - srcBuffer.mIntensityInnerMinValue)
					/ (dstBuffer.mIntensityInnerMaxValue - dstBuffer.mIntensityInnerMinValue);
			LOG.log(Level.INFO, "95% src to dst scale: " + scale);
			return scale <= 1.043;
		}

		/**
		 * Builds the 256-entry intensity table from seven source and seven destination control
		 * points, chosen by comparing the inner ranges. When the source range is equal or
		 * narrower, the source uses its outer min and max in place of its inner bounds. When it is
		 * wider past 1.47, the source collapses to 0, medium and 1. Otherwise both sides use all
		 * seven points. makeIntensityMappingImage writes a 256 by 1 image, which a blocking read
		 * copies to the host.
		 */
		private ByteBuffer buildIntensityMappingBuffer(final CL openCL, final long context,
				final long commandQueue, final SkinColorKernels kernels, final CLSkinProfile srcBuffer,
				final CLSkinProfile dstBuffer, final int bufferSize, double[] confidentScore) {
			final IntBuffer errorBuffer = Buffers.newDirectIntBuffer(1);
			final long mappingKernel = kernels.makeIntensityMappingImage;
			final int bufferHeight = bufferSize - 1;
			final float[] srcInputArray;
			final float[] dstInputArray;
			if (isEqualOrNarrowToWide(srcBuffer, dstBuffer)) {
				srcInputArray = new float[] { 0f, srcBuffer.mIntensityMinValue, srcBuffer.mIntensityMinValue,
						srcBuffer.mIntensityMediumValue, srcBuffer.mIntensityMaxValue, srcBuffer.mIntensityMaxValue,
						1.0f, };

				dstInputArray = new float[] { 0f, dstBuffer.mIntensityMinValue, dstBuffer.mIntensityInnerMinValue,
						dstBuffer.mIntensityMediumValue, dstBuffer.mIntensityInnerMaxValue, dstBuffer.mIntensityMaxValue,
						1.0f };
			} else if (isWideToNarrow(srcBuffer, dstBuffer)) {
				srcInputArray = new float[] { 0, 0, 0, srcBuffer.mIntensityMediumValue, 1f, 1f, 1f, };

				dstInputArray = new float[] { 0f, dstBuffer.mIntensityMinValue, dstBuffer.mIntensityInnerMinValue,
						dstBuffer.mIntensityMediumValue, dstBuffer.mIntensityInnerMaxValue, dstBuffer.mIntensityMaxValue,
						1.0f };
			} else {
				srcInputArray = new float[] { 0f, srcBuffer.mIntensityMinValue, srcBuffer.mIntensityInnerMinValue,
						srcBuffer.mIntensityMediumValue, srcBuffer.mIntensityInnerMaxValue, srcBuffer.mIntensityMaxValue,
						1f };
				
				dstInputArray = new float[] { 0f, dstBuffer.mIntensityMinValue, dstBuffer.mIntensityInnerMinValue,
						dstBuffer.mIntensityMediumValue, dstBuffer.mIntensityInnerMaxValue, dstBuffer.mIntensityMaxValue,
						1.0f };
			}

			final ByteBuffer intensityMappingBuffer = Buffers.newDirectByteBuffer(bufferSize);
			final PointerBuffer globalWorkSize = PointerBuffer.allocateDirect(1);
			final PointerBuffer region = PointerBuffer.allocateDirect(3);
			final PointerBuffer origin = PointerBuffer.allocateDirect(3);

			final FloatBuffer srcInputArrayBuffer = Buffers.newDirectFloatBuffer(srcInputArray);
			final FloatBuffer dstInputArrayBuffer = Buffers.newDirectFloatBuffer(dstInputArray);
			srcInputArrayBuffer.rewind();
			long sourceClFloatBuffer = openCL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR,
					srcInputArrayBuffer.capacity() * 4, srcInputArrayBuffer, null);
			dstInputArrayBuffer.rewind();
			long destiantionClFloatBuffer = openCL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR,
					dstInputArrayBuffer.capacity() * 4, dstInputArrayBuffer, null);

			intensityMappingBuffer.rewind();

			final CLImage2D intensityMappingImage = CLImage2D.createImage2D(openCL, context, new CLImageFormat(
					CLImageFormat.ChannelOrder.R, CLImageFormat.ChannelType.UNORM_INT8), new Point(
					intensityMappingBuffer.capacity(), 1), 0, CL.CL_MEM_WRITE_ONLY, null);

			CLUtils.setKernelMemObjectArg(openCL, mappingKernel, 0, sourceClFloatBuffer);
			CLUtils.setKernelMemObjectArg(openCL, mappingKernel, 1, destiantionClFloatBuffer);
			// The kernel receives the point count, 7, and the step 1/255 between entries.
			CLUtils.setKernelArg(openCL, mappingKernel, 2, new int[] { srcInputArray.length });
			CLUtils.setKernelArg(openCL, mappingKernel, 3, new float[] { 1.0f / bufferHeight });
			CLUtils.bindMemObject(openCL, mappingKernel, intensityMappingImage.getHandle(), 4);

			globalWorkSize.rewind();
			globalWorkSize.put(bufferSize).rewind();
			CLUtils.checkForError(openCL.clEnqueueNDRangeKernel(commandQueue, mappingKernel, 1, null, globalWorkSize,
					null, 0, null, null));

			origin.rewind();
			origin.put(0L).put(0L).put(0L).rewind();

			region.rewind();
			region.put(intensityMappingImage.getWidth()).put(intensityMappingImage.getHeight()).put(1L).rewind();

			errorBuffer.rewind();
			globalWorkSize.rewind();
			intensityMappingBuffer.rewind();
			CLUtils.checkForError(openCL.clEnqueueReadImage(commandQueue, intensityMappingImage.getHandle(),
					CLUtils.clBoolean(true), origin, region, intensityMappingBuffer.capacity() * 1, 0,
					intensityMappingBuffer, 0, null, null));
			if (null != intensityMappingImage) {
				intensityMappingImage.release(openCL);
			}
			// The control point buffers were needed only by the kernel, which the blocking read
			// above has waited for.
			if (0L != sourceClFloatBuffer) {
				CLUtils.checkForError(openCL.clReleaseMemObject(sourceClFloatBuffer));
			}
			if (0L != destiantionClFloatBuffer) {
				CLUtils.checkForError(openCL.clReleaseMemObject(destiantionClFloatBuffer));
			}
			intensityMappingBuffer.rewind();
			return intensityMappingBuffer;
		}

		/**
		 * Crops rect from the bitmap into a new RGBA UNORM_INT8 device image that the caller owns.
		 * Each side goes through CLUtils.getNearestPowerOfTwo and is clamped between 8 and the
		 * device's 2D image limit. With limitSize, both sides are scaled by the smaller limit
		 * ratio and pass the same rounding and clamps again. cropAndGrayFromBuffer gets the
		 * pixels, last pixel index, row stride, crop origin and scale.
		 */
		private CLImage2D createYuvImageFromBitmap(final CL openCL, final long context, final long deviceId,
				final long commandQueue, final Bitmap srcBitmap, final Rect rect, final SkinColorKernels kernels,
				final Point limitSize) {
			final PointerBuffer pMem = PointerBuffer.allocateDirect(1);
			final PointerBuffer globalWorkSize = PointerBuffer.allocateDirect(2);
			final FloatBuffer tempFloatBuffer = Buffers.newDirectFloatBuffer(2);
			// Device limits on 2D image width and height, used to clamp the image size.
			final int maxWidth = CLUtils.getDeviceInfoInt(openCL, deviceId, CL.CL_DEVICE_IMAGE2D_MAX_WIDTH);
			final int maxHeight = CLUtils.getDeviceInfoInt(openCL, deviceId, CL.CL_DEVICE_IMAGE2D_MAX_HEIGHT);
			final IntBuffer tempBuffer = Buffers.newDirectIntBuffer(1);
			final IntBuffer tempRectIntBuffer = Buffers.newDirectIntBuffer(2);

			tempFloatBuffer.rewind();
			Point imageSize = new Point(Math.max(Math.min(CLUtils.getNearestPowerOfTwo(rect.width()), maxWidth), 8),
					Math.max(Math.min(CLUtils.getNearestPowerOfTwo(rect.height()), maxHeight), 8));
			if(null != limitSize) {
				// Example: a 1024 by 512 image with a 512 by 512 limit gives min(512/512,
				// 512/1024) = 0.5, so 512 and 256 go back through the rounding.
				float ratio = Math.min((float)limitSize.y / imageSize.y, (float)limitSize.x / imageSize.x);
				imageSize.x = Math.max(Math.min(CLUtils.getNearestPowerOfTwo(Math.round(imageSize.x * ratio)), maxWidth), 8);
				imageSize.y = Math.max(Math.min(CLUtils.getNearestPowerOfTwo(Math.round(imageSize.y * ratio)), maxWidth), 8);
			}
			// Source pixels per output pixel on each axis; a 300-pixel-wide rect in an image that
			// ends up 256 wide gives about 1.17.
			tempFloatBuffer.put((float) rect.width() / imageSize.x)
					.put((float) rect.height() / imageSize.y);
			final ByteBuffer bb = CLUtils.createByteBufferFromBitmap(srcBitmap);
			long clBuffer = CLUtils.bindBuffer(openCL, context, commandQueue, bb);

			final CLImage2D yuvFaceImage = CLImage2D.createImage2D(openCL, context, new CLImageFormat(
					CLImageFormat.ChannelOrder.RGBA, CLImageFormat.ChannelType.UNORM_INT8), imageSize, 0,
					CL.CL_MEM_READ_WRITE, null);
			LOG.log(Level.INFO, "Create yuvFaceImage with size: " + imageSize);
			pMem.rewind();
			pMem.put(clBuffer);
			pMem.rewind();
			int result = openCL.clSetKernelArg(kernels.cropAndGrayFromBuffer, 0, PointerBuffer.ELEMENT_SIZE,
					pMem.getBuffer());
			CLUtils.checkForError(result);
			// Index of the last 4-byte pixel in the bitmap copy, e.g. 399999 for 1600000 bytes.
			CLUtils.setKernelArg(openCL, kernels.cropAndGrayFromBuffer, 1, new int[] { bb.capacity() / 4 - 1 });
			tempBuffer.rewind();
			// getRowBytes counts bytes, so dividing by 4 gives the row stride in 4-byte pixels.
			tempBuffer.put(srcBitmap.getRowBytes() / 4).rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernels.cropAndGrayFromBuffer, 2, tempBuffer.capacity() * 4,
					tempBuffer));

			tempRectIntBuffer.rewind();
			tempRectIntBuffer.put(rect.left).put(rect.top).rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernels.cropAndGrayFromBuffer, 3,
					tempRectIntBuffer.capacity() * 4, tempRectIntBuffer));

			tempFloatBuffer.rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernels.cropAndGrayFromBuffer, 4, tempFloatBuffer.capacity() * 4,
					tempFloatBuffer));

			pMem.rewind();
			pMem.put(yuvFaceImage.getHandle());
			pMem.rewind();
			CLUtils.checkForError(openCL.clSetKernelArg(kernels.cropAndGrayFromBuffer, 5, PointerBuffer.ELEMENT_SIZE,
					pMem.getBuffer()));

			globalWorkSize.rewind();
			globalWorkSize.put(imageSize.x).put(imageSize.y);
			globalWorkSize.rewind();
			CLUtils.checkForError(openCL.clEnqueueNDRangeKernel(commandQueue, kernels.cropAndGrayFromBuffer, 2, null,
					globalWorkSize, null, 0, null, null));
			// Waits for the crop kernel before the temporary buffer holding the bitmap copy is
			// released.
			openCL.clFinish(commandQueue);
			if (0 != clBuffer) {
				openCL.clReleaseMemObject(clBuffer);
			}
			return yuvFaceImage;
		}

		/** Rescale rect from old image to new image */
		private Rect rescale(Rect rect, final Point faceRectOffset, float maxWidthRatio, float maxHeightRatio) {
			// Maps rect in place from bitmap coordinates into the scaled image: shift by
			// faceRectOffset, then multiply and round. Example: left 120 with offset -100 and
			// ratio 2.0 becomes 40. A side that collapses to zero or less is given a width or
			// height of 1.
			rect.left = Math.round((rect.left + faceRectOffset.x) * maxWidthRatio);
			rect.right = Math.round((rect.right + faceRectOffset.x) * maxWidthRatio);
			rect.top = Math.round((rect.top + faceRectOffset.y) * maxHeightRatio);
			rect.bottom = Math.round((rect.bottom + faceRectOffset.y) * maxHeightRatio);
			if (rect.width() <= 0) {
				rect.right = rect.left + 1;
			}
			if (rect.height() <= 0) {
				rect.bottom = rect.top + 1;
			}
			return rect;
		}

		/**
		 * Grows rect in place by extendRatio of its own width and height on every side, truncating
		 * to int; a negative ratio shrinks it. The rect is then clamped to the image and kept at
		 * least 1 pixel each way. Example: a 100 by 20 rect with top 50 and ratio 0.125 moves its
		 * top by 2.5 to 47 and its left by 12.5.
		 */
		private Rect extendBrowRect(Rect rect, float extendRatio, final Point imageSize) {
			final float browHeightOffset = rect.height() * extendRatio;
			final float browWidthOffset = rect.width() * extendRatio;
			rect.top = (int) (rect.top - browHeightOffset);
			rect.bottom = (int) (rect.bottom + browHeightOffset);
			rect.left = (int) (rect.left - browWidthOffset);
			rect.right = (int) (rect.right + browWidthOffset);
			if (rect.top < 0) {
				rect.top = 0;
			}
			if (rect.bottom > imageSize.y) {
				rect.bottom = imageSize.y;
			}
			if (rect.left < 0) {
				rect.left = 0;
			}
			if (rect.right > imageSize.x) {
				rect.right = imageSize.x;
			}
			if (rect.width() <= 0) {
				rect.right = rect.left + 1;
			}
			if (rect.height() <= 0) {
				rect.bottom = rect.top + 1;
			}
			return rect;
		}

		/**
		 * Turns the first four points into 1 by 1 seed rects for the hair flood fill; the array
		 * needs at least four points.
		 */
		private final Rect[] computeHairReferenceRect(final Point[] hairReferencePoint) {
			Rect[] hairReferenceRect = new Rect[4];
			final Point leftUpHairPoint = hairReferencePoint[0];
			final Point rightUpHairPoint = hairReferencePoint[1];
			hairReferenceRect[0] = new Rect(leftUpHairPoint.x, leftUpHairPoint.y, leftUpHairPoint.x + 1, leftUpHairPoint.y + 1);
			hairReferenceRect[1] = new Rect(rightUpHairPoint.x, rightUpHairPoint.y, rightUpHairPoint.x + 1, rightUpHairPoint.y + 1);
			hairReferenceRect[2] = new Rect(hairReferencePoint[2].x, hairReferencePoint[2].y, hairReferencePoint[2].x + 1, hairReferencePoint[2].y + 1);
			hairReferenceRect[3] = new Rect(hairReferencePoint[3].x, hairReferencePoint[3].y, hairReferencePoint[3].x + 1, hairReferencePoint[3].y + 1);
			return hairReferenceRect;
		}
		
		/**
		 * Builds the flood fill seed rects in the scaled image: index 0 holds the areas to include, index 1 the
		 * areas to exclude.
		 */
		public final Rect[][] getSkinFloodFillSeedRects(final int[] srcFaceDetectCoords,
				final Point faceRectOffset, final Rect srcFaceRegionRect, final Point imageSize, float maxWidthRatio,
				float maxHeightRatio) {
			// Index 0 holds the include seeds and index 1 the exclude seeds, matching floodFill's
			// contain and notContain arrays.
			final Rect[][] floodFillRegionArray = new Rect[2][];
			final Rect mSrcLarEyeBrowRect = new Rect();
			final Rect mSrcRightUpBrowRect = new Rect();
			final Rect mSrcEyeBottomRect = new Rect();
			// The centre seed is the face rect shrunk by 42.5 percent of its width on each side
			// and 25 percent of its height at top and bottom. A (0, 0, 256, 256) rect gives
			// offsets 109 and 64 and a seed of (109, 64, 147, 192). It is not rescaled, so
			// srcFaceRegionRect must already be in scaled image coordinates.
			final int maxOffsetWidth = Math.round(srcFaceRegionRect.width() * 0.425f);
			final int maxOffsetHeight = Math.round(srcFaceRegionRect.height() * 0.25f);
			final Rect mSmallSrcFaceRegionRect = new Rect(srcFaceRegionRect.left + maxOffsetWidth,
					srcFaceRegionRect.top + maxOffsetHeight, srcFaceRegionRect.right - maxOffsetWidth,
					srcFaceRegionRect.bottom - maxOffsetHeight);

			// The other seeds are read from fixed entries of srcFaceDetectCoords in bitmap
			// coordinates, so the array needs at least 65 entries; they are rescaled below.
			mSrcLarEyeBrowRect.left = srcFaceDetectCoords[56];
			mSrcLarEyeBrowRect.top = Math.min(srcFaceDetectCoords[51], srcFaceDetectCoords[59]);
			mSrcLarEyeBrowRect.right = srcFaceDetectCoords[64];
			mSrcLarEyeBrowRect.bottom = Math.max(srcFaceDetectCoords[53], srcFaceDetectCoords[61]);
			
			mSrcRightUpBrowRect.left = srcFaceDetectCoords[58];
			// Subtracting 4 / maxHeightRatio before rescaling places this one-pixel seed 4 image
			// pixels above the brow box top once the height ratio is applied.
			mSrcRightUpBrowRect.top = Math.round(mSrcLarEyeBrowRect.top - 4.0f / maxHeightRatio);
			mSrcRightUpBrowRect.right = mSrcRightUpBrowRect.left + 1;
			mSrcRightUpBrowRect.bottom = mSrcRightUpBrowRect.top + 1;

			mSrcEyeBottomRect.left = srcFaceDetectCoords[4];
			mSrcEyeBottomRect.top = Math.max(srcFaceDetectCoords[9], srcFaceDetectCoords[19]);
			mSrcEyeBottomRect.right = srcFaceDetectCoords[14];
			mSrcEyeBottomRect.bottom = mSrcEyeBottomRect.top + 1;

			// After rescaling, the brow box is grown by 12.5 percent and the under-eye box shrunk
			// by 15 percent.
			rescale(mSrcLarEyeBrowRect, faceRectOffset, maxWidthRatio, maxHeightRatio);
			extendBrowRect(mSrcLarEyeBrowRect, 0.125f, new Point(imageSize.x, imageSize.y));
			rescale(mSrcRightUpBrowRect, faceRectOffset, maxWidthRatio, maxHeightRatio);
			rescale(mSrcEyeBottomRect, faceRectOffset, maxWidthRatio, maxHeightRatio);
			extendBrowRect(mSrcEyeBottomRect, -0.15f, new Point(imageSize.x, imageSize.y));

			floodFillRegionArray[0] = new Rect[] { mSmallSrcFaceRegionRect, // Center
					mSrcRightUpBrowRect, // RightUp
					mSrcEyeBottomRect }; // EyeBottom
			floodFillRegionArray[1] = new Rect[] { mSrcLarEyeBrowRect }; // Eye brow
			return floodFillRegionArray;
		}

		/**
		 * Sets up OpenCL once, then serves tasks until stopped with an empty queue. Setup asks
		 * CLUtils.findMaxFlopsDevice for a GPU with the two global int32 atomic extensions,
		 * creates a context and an in-order queue, compiles the kernels and builds the coverage
		 * pair table. If setup fails, the worker marks itself stopped and answers each queued task
		 * with the error. Each task type has its own try block, so a failure reaches that task's
		 * listener and the loop goes on.
		 */
		@Override
		public void run() {
			LOG.log(Level.INFO, "Start FaceColor analysis thread");
			double startTime = CLUtils.getSeconds();
			final SkinColorKernels deviceKernels = new SkinColorKernels();
			final CL openCL = new CLImpl();
			CLBuffer coveragePairBuffer = null;
			long deviceId = 0L;
			long commandQueue = 0L;
			long context = 0L;
			final PointerBuffer contextProp = PointerBuffer.allocateDirect(3);
			final IntBuffer errorBuffer = Buffers.newDirectIntBuffer(1);
			final ChannelType grayFaceImageType = ChannelType.UNORM_INT16;
			CLImage2D yuvFaceImage = null;
			FaceColorMappingInfo info = null;
			// Shared across tasks; each task sets it before use.
			final Point faceImageOffset = new Point();

			try {
				final DeviceInfo deviceInfo = CLUtils.findMaxFlopsDevice(openCL, CL.CL_DEVICE_TYPE_GPU, true, 
						"cl_khr_global_int32_base_atomics", "cl_khr_global_int32_extended_atomics");
				if (null == deviceInfo) {
					throw new UnsupportedOperationException("No qualified device for face color analysis");
				}
				deviceId = deviceInfo.getDeviceId();

				contextProp.rewind();
				// The property list is the platform key, the platform id and a 0 terminator.
				contextProp.put(CL.CL_CONTEXT_PLATFORM);
				contextProp.put(deviceInfo.getPlatformId());
				contextProp.put(0);
				contextProp.rewind();
				errorBuffer.rewind();
				context = openCL.clCreateContextFromType(contextProp, deviceInfo.getDeviceType(), null, errorBuffer);
				errorBuffer.rewind();
				CLUtils.checkForError(errorBuffer.get());
				errorBuffer.rewind();
				// Properties of 0 give an in-order queue, which the non-blocking reads and writes
				// in this class depend on.
				commandQueue = openCL.clCreateCommandQueue(context, deviceId, 0, errorBuffer);
				CLUtils.checkForError(errorBuffer.get());
				double beginCompileTime = CLUtils.getSeconds();
				deviceKernels.init("SkinColor", mContext, openCL, context, deviceId, new KernelCode(),
						"-cl-mad-enable -cl-unsafe-math-optimizations -cl-fast-relaxed-math -Werror");
				coveragePairBuffer = createCoverageComputingPairBuffer(openCL, context, commandQueue);
				LOG.log(Level.INFO,
						"Spend " + (CLUtils.getSeconds() - beginCompileTime) + " to compile kernel codes");
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, "Fail to create OpenCL context", t);
				// Marking the worker stopped before draining makes the public methods refuse new
				// tasks, so the drain below answers every caller that is waiting.
				mStopped.set(true);
				Task pendingTask;
				while (null != (pendingTask = mTaskQueue.poll())) {
					if (null != pendingTask.getListener()) {
						pendingTask.getListener().onCallback(null, t);
					}
				}
				if (0L != commandQueue) {
					openCL.clReleaseCommandQueue(commandQueue);
				}
				if (0L != context) {
					openCL.clReleaseContext(context);
				}
				return;
			}
			LOG.log(Level.INFO, "Spend " + (CLUtils.getSeconds() - startTime) + " to initialize CL context");

			while (true) {
				// Exits only once stopped and drained, so tasks queued before notifyToStop still
				// run. notifyToStop's EmptyTask wakes a take() that would otherwise block on an
				// empty queue.
				if (mStopped.get() && mTaskQueue.isEmpty()) {
					break;
				}
				Task task = null;
				FaceImageTask srcFaceInfo = null;
				try {
					task = mTaskQueue.take();
				} catch (InterruptedException e) {
					LOG.log(Level.WARNING, null, e);
				}

				if (null == task) {
					LOG.log(Level.WARNING, "Invalid task: " + task);
					continue;
				}

				// Face image task: crop and scale the face, map landmarks into image coordinates,
				// and build a profile.
				if (task instanceof FaceImageTask) {
					srcFaceInfo = (FaceImageTask) task;
					LOG.log(Level.INFO, "FaceImageTask: " + task);
					try {
						startTime = CLUtils.getSeconds();
						srcFaceInfo.trimSize();
						final Bitmap srcBitmap = srcFaceInfo.getKey();
						// The face crop is limited to 512 by 512 through limitSize.
						yuvFaceImage = createYuvImageFromBitmap(openCL, context, deviceId, commandQueue, srcBitmap,
								srcFaceInfo.getValue(), deviceKernels, new Point(512, 512));
						// Ratios from face-rect pixels to image pixels; a 400-pixel-wide rect in a
						// 256-wide image gives 0.64.
						final float maxWidthRatio = (float) yuvFaceImage.getWidth() / srcFaceInfo.getValue().width();
						final float maxHeightRatio = (float) yuvFaceImage.getHeight() / srcFaceInfo.getValue().height();
						// Extra height converted into image pixels and passed to
						// computeCbCrStatistics.
						final int hairRangeHeight = Math.round(srcFaceInfo.getExtendHeight() * maxHeightRatio);
						// Negative rect origin, so rescale turns bitmap coordinates into face-rect
						// coordinates before scaling.
						faceImageOffset.set(-srcFaceInfo.getValue().left, -srcFaceInfo.getValue().top);
						final IntBuffer contourPointArray = srcFaceInfo.getFaceContourPointBuffer(faceImageOffset,
								maxWidthRatio, maxHeightRatio, yuvFaceImage.getHeight());
						final IntBuffer leftEyeContourPointBuffer = srcFaceInfo.getLeftEyeContourPointBuffer(faceImageOffset,
								maxWidthRatio, maxHeightRatio);
						final IntBuffer rightEyeContourPointBuffer = srcFaceInfo.getRightEyeContourPointBuffer(faceImageOffset,
								maxWidthRatio, maxHeightRatio);
						final IntBuffer mouthContourPointBuffer = srcFaceInfo.getMouthContourPointBuffer(faceImageOffset,
								maxWidthRatio, maxHeightRatio);
						
						final Point[] leftAndRightUpHairPoint = srcFaceInfo.getLeftAndRightHairPoints(faceImageOffset, maxWidthRatio,
								maxHeightRatio, yuvFaceImage.getHeight());
						
						final Rect yuvFaceImageRect = new Rect(0, 0, yuvFaceImage.getWidth(), yuvFaceImage.getHeight());
						final Rect[][] skinFloodFillSeedRects = getSkinFloodFillSeedRects(srcFaceInfo.getFaceDetectCoords(),
								faceImageOffset, yuvFaceImageRect, yuvFaceImage.getImageSize(), maxWidthRatio, maxHeightRatio);
							final CLSkinProfile profile =
									computeCbCrStatistics(openCL, context, commandQueue, coveragePairBuffer,
											deviceKernels, yuvFaceImage, skinFloodFillSeedRects, contourPointArray, 
											leftEyeContourPointBuffer, mouthContourPointBuffer, rightEyeContourPointBuffer,
											leftAndRightUpHairPoint,
									grayFaceImageType, hairRangeHeight);
						LOG.log(Level.INFO,
								"Spend " + (CLUtils.getSeconds() - startTime) + " to build face profile: " + profile);
						// The listener is called on this thread; from here on the profile belongs
						// to the listener's side.
						if (null != task.getListener()) {
							task.getListener().onCallback(profile, null);
						}
					} catch (Throwable t) {
						LOG.log(Level.INFO, "Fail to analysis task: " + task);
						if (null != task && null != task.getListener()) {
							task.getListener().onCallback(null, t);
						}
					} finally {
						// yuvFaceImage is declared outside the loop, so it is released and nulled
						// here on success and failure alike and never carries into the next task.
						if (null != yuvFaceImage) {
							yuvFaceImage.release(openCL);
							yuvFaceImage = null;
						}
					}
				} else if (task instanceof CreateFaceColorMappingInfoTask) {
					try {
						final CreateFaceColorMappingInfoTask infoTask = (CreateFaceColorMappingInfoTask) task;
						
						final CLSkinProfile srcCbCrCLMaxMinBuffer = infoTask.getSourceFaceProfile();
						final CLSkinProfile dstCbCrCLMaxMinBuffer = infoTask.getDestinationFaceProfile();
						LOG.log(Level.INFO, "CreateFaceColorMappingInfoTask: " + task);
						startTime = CLUtils.getSeconds();
						CLImage2D maskImage = null;
						
						// With a mask requested, the whole bitmap is converted and segmented so
						// the mask covers the full picture; otherwise only the tables are built
						// and the area map is null.
						if (infoTask.isCreateFaceMask()) {
							final int[] srcFaceDetectCoords = infoTask.getSourceFaceInfo().getFaceDetectCoords();
							srcFaceInfo = infoTask.getSourceFaceInfo();
							final Bitmap srcBitmap = srcFaceInfo.getKey();
							// Zero offset, because coordinates are now relative to the whole
							// bitmap.
							faceImageOffset.set(0, 0);
							CLImage2D srcYuvImage = createYuvImageFromBitmap(openCL, context, deviceId, commandQueue, srcBitmap, new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight()),
									deviceKernels, new Point(512, 512));
							maskImage = createMaskByMinMaxBuffer(openCL, context, commandQueue, deviceKernels, srcYuvImage, infoTask.getSourceFaceProfile());
							final CLImage2D srcRgbImage = CLImage2D.createImage2D(openCL, context, 
									srcYuvImage.getImageFormat(), srcYuvImage.getImageSize(), srcYuvImage.getRowPitch(), CL.CL_MEM_READ_WRITE, null);
							CLUtils.simpleImageFilter(openCL, commandQueue, deviceKernels.covertYuvToRgbImage, srcYuvImage, srcRgbImage);
							float maxWidthRatio = (float) srcYuvImage.getWidth() / srcBitmap.getWidth();
							float maxHeightRatio = (float) srcYuvImage.getHeight() / srcBitmap.getHeight();
							Rect mSrcFaceRegionRect = new Rect(srcFaceInfo.getValue());
							rescale(mSrcFaceRegionRect, faceImageOffset, maxWidthRatio, maxHeightRatio);
							// The same 2-pixel centre strip as in computeCbCrStatistics, built
							// here from the rescaled face rect.
							final Rect mSmallSrcFaceRegionRect = new Rect(mSrcFaceRegionRect.centerX() - 1,
									Math.round(mSrcFaceRegionRect.centerY() - mSrcFaceRegionRect.height() * 0.25f), mSrcFaceRegionRect.centerX() + 1,
									mSrcFaceRegionRect.centerY());
							
							final Point[] leftAndRightUpHairPoint = srcFaceInfo.getLeftAndRightHairPoints(faceImageOffset, maxWidthRatio,
									maxHeightRatio, srcYuvImage.getHeight());
							final Rect[][] skinFloodFillSeedRects = getSkinFloodFillSeedRects(srcFaceDetectCoords,
									faceImageOffset, mSrcFaceRegionRect, srcYuvImage.getImageSize(), maxWidthRatio, maxHeightRatio);
							
							// Background mask, seeded from the top rows of the image
							final CLImage2D backMaskClImage2d = floodFill(openCL, context, commandQueue, deviceKernels, 
									deviceKernels.floodFillScanning, srcRgbImage, null, false,
									srcYuvImage.getImageSize(), mSrcFaceRegionRect, 3.87f, 
									new Rect[] { new Rect(0, 0, srcYuvImage.getWidth(), 2) }, null, null);
							// The background region is grown from the top two rows with maxDiff
							// 3.87, and seeds that meet the face rect are dropped; here it is
							// applied to maskImage through cleanAreaByMask.
							CLUtils.simpleImageFilter(openCL, commandQueue, deviceKernels.cleanAreaByMask, backMaskClImage2d, maskImage);
							
							final CLImage2D debackgroundMaskClImage2d = CLImage2D.createImage2D(openCL, context, 
									backMaskClImage2d.getImageFormat(), backMaskClImage2d.getImageSize(), backMaskClImage2d.getRowPitch(), CL.CL_MEM_READ_WRITE, null);
							// An inverted copy of the background mask, passed as the fill-area
							// image of the hair pass.
							CLUtils.simpleImageFilter(openCL, commandQueue, deviceKernels.invertMask, backMaskClImage2d, debackgroundMaskClImage2d);
							
							// First skin pass from the face seeds with maxDiff 5.9125; ignoreBlack
							// is on when the source medium intensity is at least 0.38.
							final CLImage2D firstMaskClImage2d = floodFill(openCL, context, commandQueue, deviceKernels,
									deviceKernels.floodFillScanning, srcRgbImage, maskImage, 
									infoTask.getSourceFaceProfile().mIntensityMediumValue >= 0.38f, srcYuvImage.getImageSize(),
									null, 5.9125f, skinFloodFillSeedRects[0], skinFloodFillSeedRects[1], null);

							// Remove the hair area unless it overlaps the face center
							final CLImage2D temp2ClImage2d = floodFill(openCL, context, commandQueue,
									deviceKernels, deviceKernels.floodFillScanning, srcRgbImage,
									debackgroundMaskClImage2d, false,
									srcYuvImage.getImageSize(), null, 11.75f,
									computeHairReferenceRect(leftAndRightUpHairPoint), null, null);

							// The first skin pass is cleaned out of the hair mask before the
							// centre test, so skin near the centre does not count as hair.
							CLUtils.simpleImageFilter(openCL, commandQueue, deviceKernels.cleanAreaByMask,
									firstMaskClImage2d, temp2ClImage2d);
							// Only a hair mask that stays clear of the centre strip is taken out
							// of maskImage.
							if (checkAllZero(openCL, context, commandQueue, deviceKernels, mSmallSrcFaceRegionRect,
									temp2ClImage2d)) {
								CLUtils.simpleImageFilter(openCL, commandQueue, deviceKernels.cleanAreaByMask,
										temp2ClImage2d, maskImage);
							} else {
								LOG.log(Level.INFO, "Hair mask is overlap with face centent, ignore hair mask");
							}

							// Final skin pass with the looser maxDiff 18.02 over the cleaned
							// maskImage, using the same seeds.
							final CLImage2D unrawMaskClImage2d = floodFill(openCL, context, commandQueue, deviceKernels,
									deviceKernels.floodFillScanning, srcRgbImage, maskImage, 
									infoTask.getSourceFaceProfile().mIntensityMediumValue >= 0.38f,
									srcYuvImage.getImageSize(),
									null, 18.02f, skinFloodFillSeedRects[0], skinFloodFillSeedRects[1], null);
							// remove mouth
							IntBuffer mouthContourPointBuffer = srcFaceInfo.getMouthContourPointBuffer(faceImageOffset,
									maxWidthRatio, maxHeightRatio);
							fillAreaByPolygon(openCL, context, commandQueue, deviceKernels, mouthContourPointBuffer, 4, 0, unrawMaskClImage2d);
							
							final CLImage2D smoothMaskClImage2d = CLImage2D.createImage2D(openCL, context, unrawMaskClImage2d.getImageFormat(), 
											unrawMaskClImage2d.getImageSize(), unrawMaskClImage2d.getRowPitch(), CL.CL_MEM_READ_WRITE, null);
							// Sigma 5 gives a 31 by 31 blur kernel, which softens the mask edge.
							gaussianBlur(openCL, context, commandQueue, unrawMaskClImage2d, deviceKernels, smoothMaskClImage2d, 5f);
							final CLImage2D maskFullImage = smoothMaskClImage2d;
							// Host copy of the smoothed mask for the area map, read before the
							// image is released below.
							final ByteBuffer colorAreaBuffer = smoothMaskClImage2d.read(openCL, commandQueue);
							final FaceColorAreaMap areaMap = new FaceColorAreaMap(colorAreaBuffer, smoothMaskClImage2d.getImageFormat(),
									smoothMaskClImage2d.getImageSize(), (int)smoothMaskClImage2d.getRowPitch());
							info = buildFaceColorMappingInfo(openCL, context, commandQueue, deviceKernels,
									srcCbCrCLMaxMinBuffer, dstCbCrCLMaxMinBuffer, areaMap);
							// Preview only: the source is rebuilt at full resolution without
							// limitSize, the face rect is scaled to it, and the face centre is
							// passed as fractions of the image size. A face centred at x = 300 in
							// a 600-wide image gives 0.5.
							if (null != mImageViewer) {
								final float[] faceCenter = new float[2];
								final Rect mSrcFaceRegionRect2 = new Rect(srcFaceInfo.getValue());
								if (null != srcYuvImage) {
									srcYuvImage.release(openCL);
								}
								srcYuvImage = createYuvImageFromBitmap(openCL, context, deviceId, commandQueue,
										srcBitmap, new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight()),
										deviceKernels, null);
								maxWidthRatio = (float) srcYuvImage.getWidth() / srcBitmap.getWidth();
								maxHeightRatio = (float) srcYuvImage.getHeight() / srcBitmap.getHeight();

								mSrcFaceRegionRect2.left = (int) (mSrcFaceRegionRect2.left * maxWidthRatio);
								mSrcFaceRegionRect2.right = (int) (mSrcFaceRegionRect2.right * maxWidthRatio);
								mSrcFaceRegionRect2.top = (int) (mSrcFaceRegionRect2.top * maxHeightRatio);
								mSrcFaceRegionRect2.bottom = (int) (mSrcFaceRegionRect2.bottom * maxHeightRatio);
								faceCenter[0] = (mSrcFaceRegionRect2.left + mSrcFaceRegionRect2.width() * 0.5f)
										/ srcYuvImage.getWidth();
								faceCenter[1] = (mSrcFaceRegionRect2.top + mSrcFaceRegionRect2.height() * 0.5f)
										/ srcYuvImage.getHeight();
								showTransformResults(openCL, context, commandQueue, deviceKernels, faceCenter,
										srcYuvImage, maskFullImage, info);
							}
							
							if (null != srcYuvImage) {
								srcYuvImage.release(openCL);
							}
							if (null != maskImage) {
								maskImage.release(openCL);
							}
							if (null != firstMaskClImage2d) {
								firstMaskClImage2d.release(openCL);
							}
							if (null != unrawMaskClImage2d) {
								unrawMaskClImage2d.release(openCL);
							}
							if (null != srcRgbImage) {
								srcRgbImage.release(openCL);
							}
							if (null != backMaskClImage2d) {
								backMaskClImage2d.release(openCL);
							}
							if (null != temp2ClImage2d) {
								temp2ClImage2d.release(openCL);
							}
							if (null != smoothMaskClImage2d) {
								smoothMaskClImage2d.release(openCL);
							}
							if (null != debackgroundMaskClImage2d) {
								debackgroundMaskClImage2d.release(openCL);
							}
						} else {
							// No mask requested: tables only, with a null area map.
							info = buildFaceColorMappingInfo(openCL, context, commandQueue, deviceKernels,
									srcCbCrCLMaxMinBuffer, dstCbCrCLMaxMinBuffer, null);
						}
						LOG.log(Level.INFO, "Spend " + (CLUtils.getSeconds() - startTime)
								+ " to build FaceColorMappingInfo: " + info);
						// Waits for every enqueued command, including the releases above, before
						// the listener sees the result.
						openCL.clFinish(commandQueue);
						if (null != infoTask.getListener()) {
							infoTask.getListener().onCallback(info, null);
						}
						System.gc();
					} catch (Throwable t) {
						LOG.log(Level.WARNING, null, t);
						if (null != task && null != task.getListener()) {
							task.getListener().onCallback(null, t);
						}
					} 
				} else if (task instanceof ReleaseCLFaceProfileTask) {
					try {
						LOG.log(Level.INFO, "ReleaseCLFaceProfileTask: " + task);
						final ReleaseCLFaceProfileTask cleanTask = (ReleaseCLFaceProfileTask) task;
						// Releases the profile's device buffers on this thread, where the context
						// lives; on success the listener gets the task itself.
						cleanTask.getFaceProfile().release(openCL);
						if (null != task && null != task.getListener()) {
							task.getListener().onCallback(task, null);
						}
					} catch (Throwable t) {
						LOG.log(Level.WARNING, "Fail to release buffer: " + task);
						if (null != task && null != task.getListener()) {
							task.getListener().onCallback(null, t);
						}
					}
				} else if (task instanceof EmptyTask) {
					// Wake-up marker from notifyToStop; it does no work, and any listener it
					// carries gets the task back.
					LOG.log(Level.INFO, "EmptyTask: " + task);
					if (null != task && null != task.getListener()) {
						task.getListener().onCallback(task, null);
					}
				}
			}

			// Reached only after a normal stop; a failed setup returned earlier after freeing what
			// it had created.
			if (null != coveragePairBuffer) {
				coveragePairBuffer.release(openCL);
			}
			deviceKernels.release(openCL);
			if (0L != commandQueue) {
				CLUtils.checkForError(openCL.clReleaseCommandQueue(commandQueue));
			}

			if (0L != context) {
				CLUtils.checkForError(openCL.clReleaseContext(context));
			}
			// Set here as well, so the public methods refuse tasks once the loop has ended.
			mStopped.set(true);
			LOG.log(Level.INFO, "End FaceColor analysis thread");
		}

		/**
		 * Queues an EmptyTask and sets the stopped flag while holding mLock. The added task
		 * unblocks a worker waiting in take(). The public methods test the flag under the same
		 * lock, so nothing new is queued once it is set.
		 */
		public void notifyToStop() {
			synchronized (mLock) {
				mTaskQueue.add(new EmptyTask());
				mStopped.set(true);
				mLock.notifyAll();
			}
		}
	}
}
