/*
 * Provides static OpenCL helpers over the JOGL low-level CL binding: error checks, device info
 * queries, device selection by estimated throughput, kernel argument binding, simple kernel
 * launches and image format conversions. buildProgram is the core piece. It builds a program from
 * a cached binary when the cache is newer than the app install, falls back to building from
 * source, and writes a fresh cache through writeToFile. readCacheKernelBinaries and writeArray
 * share one JSON layout: an object whose "binaries" array holds one Base64 string per device.
 * Device selection runs findMaxFlopsDevice over platforms, which calls
 * findMaxFlopsDeviceFromContext for each context.
 */
package com.htc.computing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;
import com.jogamp.common.nio.Buffers;
import com.jogamp.common.nio.PointerBuffer;
import com.jogamp.opencl.CLException;
import com.jogamp.opencl.CLImageFormat;
import com.jogamp.opencl.llb.CL;
import com.jogamp.opencl.util.CLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CLUtils extends CLUtil{

	protected static final Logger LOG = Logger.getLogger(CLUtils.class.getName());
	
	public static final double NANO_TO_SECONDS = 1.0 / TimeUnit.SECONDS.toNanos(1);
	/**
	 * Uses a monotonic clock counted from boot, so differences between two calls stay valid across
	 * wall-clock changes.
	 */
	public static double getSeconds() {
		return SystemClock.elapsedRealtimeNanos() * NANO_TO_SECONDS;
	}

	/**
	 * Returns the bytes in one channel element. Packed formats count their whole packed word, so
	 * 565 and 555 give 2 and 101010 gives 4.
	 */
	public static int getElementBytes(CLImageFormat.ChannelType type) {
		int size;
		switch(type) {
			case SNORM_INT8:
			case UNORM_INT8:
			case SIGNED_INT8:
			case UNSIGNED_INT8:
				size = 1;
			break;
			case SNORM_INT16:
			case UNORM_INT16: 
			case UNORM_SHORT_565:
			case UNORM_SHORT_555:
			case SIGNED_INT16:
			case UNSIGNED_INT16:
			case HALF_FLOAT:
				size = 2;
			break;
			case FLOAT:
			case UNSIGNED_INT32:			
			case SIGNED_INT32:
			case UNORM_INT_101010:
				size = 4;
			break;
			default:
				throw new IllegalArgumentException("Unknown type: " + type);
		}
		
		return size;
	}	
	
	/**
	 * Makes at most two passes. Pass 0 uses the cached binary when it is fresh. Pass 1, or a stale
	 * or missing cache, compiles program.toString() from source. A successful source build
	 * refreshes the cache; a failed build deletes it. Returns the built program handle, or throws
	 * CLException when a binary build fails or the second pass fails.
	 */
	public static long buildProgram(String filename, Context context, CL cl, long context_cl, long deviceId, Object program, String options) {
		IntBuffer errorBuffer = Buffers.newDirectIntBuffer(1);
		PointerBuffer length = PointerBuffer.allocateDirect(1);		
    	PointerBuffer pDevice = PointerBuffer.allocateDirect(1);
    	PointerBuffer pSize = PointerBuffer.allocateDirect(1);
    	long executable = 0;
    	
    	// The cache lives in a hidden per-filename directory under the app cache dir, so each
    	// program gets its own kernel.json.
    	java.io.File cacheFile = new File(context.getCacheDir(), "." + filename + File.separatorChar + "kernel.json");
    	PackageManager pm = context.getPackageManager();

    	cacheFile.getParentFile().mkdirs();
    	
    	Date lastUpdateTime;    	
    	try {
    		PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), 0);
    		lastUpdateTime = new Date(pkgInfo.lastUpdateTime);
    	} catch(Exception e) {
    		// With an epoch timestamp the freshness test never marks the cache stale by date, so
    		// only a missing or empty file forces a source build.
    		lastUpdateTime = new Date(0);
    		LOG.log(Level.WARNING, null, e);
    	}
    	
    	LOG.log(Level.INFO, "Package last updated date: " + lastUpdateTime + ", binary cache file last updated time: " + new Date(cacheFile.lastModified()));
    	
    	// Example: the cache is written at 10:00:00 and the app is updated at 10:00:05. Then
    	// 10:00:01 < 10:00:05, so pass 0 compiles from source. The one-second slack tolerates
    	// coarse file timestamps.
    	for(int i = 0; i < 2; i++) {
    		boolean createFromSource;
    		if (
    				i > 0 		|| 
    				!cacheFile.exists() || cacheFile.length() <= 0 || 
    				cacheFile.lastModified() + TimeUnit.SECONDS.toMillis(1) < lastUpdateTime.getTime()
    		   ) {
    			String source = program.toString();
            	length.rewind();
            	// The length is the Java char count of the source, matching the single string
            	// passed in.
            	length.put(source.length());
            	length.rewind();
        		errorBuffer.rewind();
        		executable = cl.clCreateProgramWithSource(context_cl, 1, new String[] { source }, length, errorBuffer);
        		checkForError(errorBuffer.get());
        	
        		createFromSource = true;
        		LOG.log(Level.INFO, "Create program from source: " + executable);
            } else {
            	createFromSource = false;
            	try {
            		PointerBuffer binaries = readCacheKernelBinaries(cacheFile);
            		
            		if (binaries == null || binaries.capacity() <= 0) {
            			// An empty or missing binary list skips to pass 1, which always compiles
            			// from source.
            			continue;
            		}
            		
            		IntBuffer status = Buffers.newDirectIntBuffer(1);
            		pDevice.rewind();
            		pDevice.put(deviceId);
            		pDevice.rewind();
            		
    				PointerBuffer lengths = PointerBuffer.allocateDirect(binaries.capacity());
    				binaries.rewind();    				
    				lengths.rewind();
    				
    				// Each iteration reads the next referenced buffer and records its capacity as
    				// that device's binary length.
    				while(binaries.hasRemaining()) {
    					lengths.put(binaries.getReferencedBuffer().capacity());
    				}
    				
            		lengths.rewind();
            		binaries.rewind();
            		
            		status.rewind();
            		errorBuffer.rewind();
            		
            		executable = cl.clCreateProgramWithBinary(
            						context_cl, 1, pDevice, lengths, binaries, status, errorBuffer);
            		
            		checkForError(errorBuffer.get());
            		LOG.log(Level.INFO, "Create program from binary: " + cacheFile);
            	} catch(Throwable e) {
            		LOG.log(Level.WARNING, null, e);
            		// Any failure to read, decode or load the binary falls through to a source
            		// build on the next pass.
            		continue;
            	}
            	
        	}
    		
        	pDevice.rewind();
    		pDevice.put(deviceId);
    		pDevice.rewind();    		
    		// Builds only for the single chosen device, whichever way the program was created.
    		int err = cl.clBuildProgram(executable, 1, pDevice, options, null);
        	
        	if (err == CL.CL_SUCCESS) {
        		//cache the binary data				
        		if (createFromSource) {
					// Reads the binaries back in three steps: the device count, then each device's
					// binary size, then the binary bytes into buffers allocated to those sizes.
					IntBuffer numDevices = Buffers.newDirectIntBuffer(1);
					pSize.rewind();
					numDevices.rewind();
				
					checkForError(
							cl.clGetProgramInfo(executable, CL.CL_PROGRAM_NUM_DEVICES, numDevices.capacity() * 4, numDevices, pSize));					
				
					PointerBuffer lengths = PointerBuffer.allocateDirect(numDevices.get(0));

					pSize.rewind();
				
					checkForError(
							cl.clGetProgramInfo(
									executable, CL.CL_PROGRAM_BINARY_SIZES, lengths.capacity() * lengths.elementSize(), lengths.getBuffer(), pSize));
				
					lengths.rewind();
				
					PointerBuffer binaries = PointerBuffer.allocateDirect(numDevices.get(0));
            	
					binaries.rewind();
					for (int j = 0; j < numDevices.get(0); j++) {
						// The PointerBuffer holds addresses of these direct buffers, so
						// clGetProgramInfo writes each device's binary straight into them.
						binaries.referenceBuffer(Buffers.newDirectByteBuffer((int) lengths.get()).rewind());
					}
            	
					binaries.rewind();            	
					pSize.rewind();
					checkForError(
							cl.clGetProgramInfo(
								executable, CL.CL_PROGRAM_BINARIES, binaries.capacity() * binaries.elementSize(), binaries.getBuffer(), pSize));

					writeToFile(cacheFile, binaries, new Date());
            	
				}
			
            	return executable;
        	
        	} else {
        		pSize.rewind();
        		checkForError(
            			cl.clGetProgramBuildInfo(executable, deviceId, CL.CL_PROGRAM_BUILD_LOG, 0, null, pSize));
          	
        		ByteBuffer strBuffer = Buffers.newDirectByteBuffer((int) pSize.get(0));
        		strBuffer.rewind();
        		pSize.rewind();
        		err = cl.clGetProgramBuildInfo(executable, deviceId, CL.CL_PROGRAM_BUILD_LOG, strBuffer.capacity(),
            							strBuffer, pSize);
        		checkForError(err);
        		strBuffer.rewind();
        	
        		String strLog = clString2JavaString(strBuffer, (int)pSize.get(0));
        		LOG.log(Level.SEVERE, strLog);
        		// The failed program is released before any retry, so the next pass starts with a
        		// new handle.
        		cl.clReleaseProgram(executable);
        	
        		if (cacheFile.exists()) {
        			//Invalidate the binary cache file        		
        			cacheFile.setLastModified(0);
        			cacheFile.delete();
        		}
        	
        		// A failed source build on pass 0 gets one more source attempt on pass 1. A failed
        		// binary build, or any failure on pass 1, throws with the build log as the
        		// message.
        		if (!createFromSource || i > 0) {
        			throw CLException.newException(err, strLog);
        		}
        	}            	
    	}
    	
    	return executable;
	}
	
	/**
	 * Parses the JSON written by writeToFile and decodes each Base64 entry into its own direct
	 * buffer. Returns a PointerBuffer that references them in array order, one entry per device.
	 * Throws on I/O or parse errors; the reader is always closed.
	 */
	private static PointerBuffer readCacheKernelBinaries(File cacheFile) throws IOException {
		InputStreamReader reader = null;
		JsonParser jsonParser = new JsonParser();
		try {
			reader = new InputStreamReader(new FileInputStream(cacheFile), "UTF-8");
			
			JsonArray binaries = jsonParser.parse(reader).getAsJsonObject().getAsJsonArray("binaries");
			
			PointerBuffer binaryBuffers = PointerBuffer.allocateDirect(binaries.size());
			binaryBuffers.rewind();
		
			for(int j = 0; j < binaryBuffers.capacity(); j++) {					
				ByteBuffer temp = Buffers.newDirectByteBuffer(Base64.decode(binaries.get(j).getAsString(), Base64.DEFAULT));
				temp.rewind();
				
				binaryBuffers.referenceBuffer(temp);
			}
			
			return binaryBuffers;			
			
		}finally {
			if (reader != null) {
				reader.close();
			}
		}
	}
	
	/**
	 * Copies each referenced buffer from 0 to its limit and writes it as one Base64 string.
	 * Base64.DEFAULT adds line breaks, which decoding with DEFAULT accepts.
	 */
	private static void writeArray(PointerBuffer data, JsonWriter writer) throws IOException {
		
		writer.beginArray();
		
		data.rewind();
		while(data.hasRemaining()) {
			ByteBuffer temp = (ByteBuffer)data.getReferencedBuffer();
			byte[] binary = new byte[temp.limit()];
			temp.rewind();
			temp.get(binary);			
			writer.value(Base64.encodeToString(binary, Base64.DEFAULT));			
		}
		
		writer.endArray();
		
	}	
	
	/**
	 * Replaces any existing file with {"binaries":[...]}. On an IOException the file is deleted,
	 * so a half-written cache is never read back as valid.
	 */
	public static void writeToFile(File file, PointerBuffer binaries, Date updatedDate) {
		JsonWriter jsonWriter = null;
		try {
			if (file.exists()) {
				file.delete();
			}
			
			file.createNewFile();
			file.setLastModified(0);
			
			binaries.rewind();
			
			file.setLastModified(updatedDate.getTime());
			
			jsonWriter = new JsonWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			jsonWriter.beginObject();
			jsonWriter.name("binaries");
			writeArray(binaries, jsonWriter);			
			jsonWriter.endObject();			
			
		} catch (IOException e) {
			file.delete();
		} finally {			
			if (jsonWriter != null) {
				try {
					jsonWriter.close();
				} catch (IOException e) {
					LOG.log(Level.WARNING, null, e);
				}
			}
		}
	}
	
	/**
	 * Throws a CLException with an empty message for any code other than CL_SUCCESS.
	 */
	public static void checkForError(int err) {
		checkError("", err);
	}
	
	public static void checkError(String msg, int err) {
		if (err != CL.CL_SUCCESS) {
			throw CLException.newException(err, msg);
		}
		
	}	
	
	/**
	 * Rescales 16-bit channels to 8 bits; 8-bit input is returned as the same buffer, and 4-byte
	 * types throw. Each short is shifted to 0..65535, scaled to 0..255, then shifted down by 128.
	 * Example: -32768 gives 0, then -128; 32767 gives 65535, then 255, then 127.
	 */
	public static ByteBuffer toInt8Buffer(ByteBuffer sourceBuffer, CLImageFormat.ChannelType sourceType) {
		ByteBuffer returnBuffer = sourceBuffer;
		if (getElementBytes(sourceType) == 2) {
			ShortBuffer sourceShortBuffer = sourceBuffer.asShortBuffer();
			returnBuffer = Buffers.newDirectByteBuffer(sourceShortBuffer.capacity());
			sourceShortBuffer.rewind();
			returnBuffer.rewind();
			while(sourceShortBuffer.hasRemaining()) {
				// Widening to long before subtracting Short.MIN_VALUE keeps the 0..65535 range
				// from overflowing a short.
				long f = (long)sourceShortBuffer.get() - Short.MIN_VALUE;
				f = Math.round(f / 65535.0f * 255.0f) - 128;
				returnBuffer.put((byte)f);
				
			}
			
			returnBuffer.rewind();
						
		} else if (getElementBytes(sourceType) == 1) {
			
		} else {
			throw new IllegalArgumentException("Unknow type: " + sourceType);
		}
		
		return returnBuffer;
	}	

	/**
	 * Two-call query: the first call gets the byte size, the second fills a buffer of that size.
	 * The size reported by the second call bounds the string conversion.
	 */
	public static String getDeviceInfoString(CL cl, long device, int infoType) {
		PointerBuffer pSize = PointerBuffer.allocateDirect(1);
		pSize.rewind();
		int err = cl.clGetDeviceInfo(device, infoType, 0, null, pSize);
		checkForError(err);
		pSize.rewind();
		ByteBuffer output = Buffers.newDirectByteBuffer((int) pSize.get(0));
		pSize.rewind();
		output.rewind();
		checkForError(cl.clGetDeviceInfo(device, infoType, output.capacity(), output, pSize));
		pSize.rewind();
		output.rewind();
		return clString2JavaString(output, (int) pSize.get(0));		
	}
	
	/**
	 * Reads a 4-byte value, so it suits cl_uint queries such as compute units and clock frequency.
	 */
	public static int getDeviceInfoInt(CL cl, long device, int infoType) {
		IntBuffer pInt = Buffers.newDirectIntBuffer(1);
		pInt.rewind();
		int err = cl.clGetDeviceInfo(device, infoType, pInt.capacity() * 4, pInt, null);
		checkForError(err);
		pInt.rewind();
		return pInt.get();
	}

	
	/**
	 * Scores each device in the context as compute units times clock times an ops-per-cycle factor
	 * and returns the highest-scoring qualified device. The score is written into pFlops. If no
	 * device qualifies, it returns 0 and pFlops gets Long.MIN_VALUE.
	 */
	public static long findMaxFlopsDeviceFromContext(CL cl, LongBuffer pFlops, long context, boolean supportImage, String... extensions) {
		long max = Long.MIN_VALUE;
		PointerBuffer pSize = PointerBuffer.allocateDirect(1);
		LongBuffer pDeviceType = Buffers.newDirectLongBuffer(1);
		long maxDevice = 0;
		IntBuffer pBool = Buffers.newDirectIntBuffer(1);
		pSize.rewind();				
		int err = cl.clGetContextInfo(context, CL.CL_CONTEXT_DEVICES, 0, null, pSize);
		checkForError(err);
		// pSize holds a byte count, but the buffer gets that many pointer-sized entries. Only the
		// first bytes/ELEMENT_SIZE entries are written, so the rest are zero-filled and skipped below.
		PointerBuffer devices = PointerBuffer.allocateDirect((int) pSize.get(0));
		while (devices.hasRemaining()) {
			devices.put(0);
		}
		pSize.rewind();
		devices.rewind();
		checkForError(cl.clGetContextInfo(context, CL.CL_CONTEXT_DEVICES, devices.capacity() * PointerBuffer.ELEMENT_SIZE, devices.getBuffer(), pSize));
		pSize.rewind();
		// Zero entries are the padding left by the oversized buffer and are skipped.
		for(int u = 0; u < pSize.get(0); u++) {
			long device = devices.get(u);
			
			if (device == 0) {
				continue;
			}
			
			String deviceName = getDeviceInfoString(cl, device, CL.CL_DEVICE_NAME);
			String deviceExtensionStr = getDeviceInfoString(cl, device, CL.CL_DEVICE_EXTENSIONS);
	
			
			int maxComputeUnits = getDeviceInfoInt(cl, device, CL.CL_DEVICE_MAX_COMPUTE_UNITS);
			long maxClockSpeed = (long)getDeviceInfoInt(cl, device, CL.CL_DEVICE_MAX_CLOCK_FREQUENCY);

			pDeviceType.rewind();
			err = cl.clGetDeviceInfo(device, CL.CL_DEVICE_TYPE, pDeviceType.capacity() * 8, pDeviceType, null);
			checkForError(err);
			pDeviceType.rewind();
			
			// Other GPUs keep 8, non-GPU devices use 1, and the vendor queries below refine the
			// factor when their extension is listed.
			int opsPerSampleCycles = 8;
			if (pDeviceType.get(0) != CL.CL_DEVICE_TYPE_GPU) {
				opsPerSampleCycles = 1;
			} else if (deviceExtensionStr.contains("cl_nv_device_attribute_query")) {
				// compute capability major version (NV extension query)
				int major = getDeviceInfoInt(cl, device, 16384);
				checkForError(err);
				if (major < 2) {
					opsPerSampleCycles = 8;
				} else {
					opsPerSampleCycles = 32;
				}
			} else if (deviceExtensionStr.contains("cl_amd_device_attribute_query")) {
				// product of three AMD extension device attributes
				try {
					opsPerSampleCycles = getDeviceInfoInt(cl, device, 16448) * getDeviceInfoInt(cl, device, 16449) * getDeviceInfoInt(cl, device, 16450);					
					// A non-positive product falls back to 1. If the queries throw, the factor
					// stays at its GPU default of 8.
					if (opsPerSampleCycles <= 0) {
						opsPerSampleCycles = 1;
					}
				} catch(Throwable e) {
					LOG.log(Level.INFO, null, e);
				}
			}
			
			// Example: 4 compute units at 600 MHz with factor 8 gives 4 * 600 * 8 = 19200. The
			// long clock value makes the product long arithmetic.
			long flops = (maxComputeUnits * maxClockSpeed * opsPerSampleCycles);
			LOG.log(Level.INFO, "Find device: " + deviceName + " with flops = " + flops);
			
			checkForError(
					cl.clGetDeviceInfo(device, CL.CL_DEVICE_IMAGE_SUPPORT, pBool.capacity() * 4, pBool, null));				
			pBool.rewind();	
			// With supportImage set, devices lacking image support are never candidates. All
			// requested extensions must appear in the device's extension string.
			if (!supportImage || clBoolean(pBool.get(0))) {
				if (extensions != null && extensions.length > 0) {
					for(int i = 0; i < extensions.length; i++) {
						if (!deviceExtensionStr.contains(extensions[i])) {
							LOG.log(Level.INFO, "Unqualified device: {0} for {1}", new Object[]{deviceName, extensions[i] });
							// Long.MIN_VALUE never beats max, so an unqualified device is never
							// selected.
							flops = Long.MIN_VALUE;
							break;
						}
					}
				}
				if (flops > max) {
					max = flops;
					maxDevice = device;
				}			
			}
		}
		
		pFlops.rewind();
		pFlops.put(max);
		return maxDevice;
		
	}
	
	/**
	 * Creates a temporary context of the requested device type on each platform and keeps the
	 * device with the highest score across all of them. Returns null when no platform yields a
	 * qualifying device. Each context is released after scoring.
	 */
	public static DeviceInfo findMaxFlopsDevice(CL cl, long type, boolean supportImage, String... extensions) {
		IntBuffer pInt = Buffers.newDirectIntBuffer(1);
		PointerBuffer pProperties = PointerBuffer.allocateDirect(3);
		IntBuffer errorBuffer = Buffers.newDirectIntBuffer(1);
    	
		pInt.rewind();
		
		int err = cl.clGetPlatformIDs(0, null, pInt);
		checkForError(err);
    	
		LongBuffer pFlops = Buffers.newDirectLongBuffer(1);    	

		long max = Long.MIN_VALUE;
		long maxDevice = 0;
		long maxDeviceID = 0;
    	
		pInt.rewind();
    	
		PointerBuffer pPlatforms = PointerBuffer.allocateDirect(pInt.get(0));
    
		checkForError(cl.clGetPlatformIDs(pPlatforms.capacity(), pPlatforms, null));
    	
		pProperties.rewind();
    	
		// The context property list is {CL_CONTEXT_PLATFORM, platform, 0}. The loop overwrites
		// index 1 for each platform, and the trailing 0 terminates the list.
		pProperties.put(CL.CL_CONTEXT_PLATFORM).put(pPlatforms.get(0)).put(0).rewind();
    	
		pPlatforms.rewind();
    	
		for(int i = 0; i < pPlatforms.capacity(); i++) {
			long platform = pPlatforms.get(i);
	    	pProperties.put(1, platform);
	    	pProperties.rewind();
    		errorBuffer.rewind();
    		long context_cl = cl.clCreateContextFromType(pProperties, type, null, errorBuffer);
    		errorBuffer.rewind();
    		
    		// A platform with no device of this type is skipped instead of raising an error.
    		if (errorBuffer.get(0) == CL.CL_DEVICE_NOT_FOUND) {
    			continue;
    		}
    		
    		checkForError(errorBuffer.get(0));
    		
    		long deviceID = findMaxFlopsDeviceFromContext(cl, pFlops, context_cl, supportImage, extensions);
    		pFlops.rewind();
    		if (pFlops.get(0) > max) {
    			max = pFlops.get(0);
    			maxDevice = deviceID;
    			maxDeviceID = platform;
    		}
    		
    		cl.clReleaseContext(context_cl);
		}
		
		return maxDevice != 0 ? new DeviceInfo(maxDeviceID, maxDevice, type) : null;
	}	
	
	public static ByteBuffer createByteBufferFromBitmap(Bitmap bm) {
		// Copies the pixels in the bitmap's own config layout, for example 4 bytes per pixel for
		// ARGB_8888.
		ByteBuffer pixelBuffer = Buffers.newDirectByteBuffer(bm.getByteCount());
		pixelBuffer.rewind();
		bm.copyPixelsToBuffer(pixelBuffer);
		return pixelBuffer;
	}	
	
	public static long bindBuffer(CL cl, long context_cl, long cmdQueue, ByteBuffer input) {
		IntBuffer errorBuffer = Buffers.newDirectIntBuffer(1);
		errorBuffer.rewind();
		input.rewind();
		// With CL_MEM_USE_HOST_PTR the CL buffer uses the memory of input, so input must stay
		// reachable and unmodified while the buffer is in use.
		long buffer = cl.clCreateBuffer(context_cl, CL.CL_MEM_USE_HOST_PTR | CL.CL_MEM_READ_ONLY, input.capacity(), input, errorBuffer);
		errorBuffer.rewind();
		
		LOG.log(Level.INFO, "Bind buffer with size: " + input.capacity());
		
		checkForError(errorBuffer.get(0));		
		
		return buffer;
	}
	
	public static void bindMemObject(CL cl, long kernel, long image, int idx) {
		setKernelMemObjectArg(cl, kernel, idx, image);
	}
	
	public static void setKernelArg(CL cl, long kernel, int idx, CLBuffer buffer) {
		setKernelMemObjectArg(cl, kernel, idx, buffer.getHandle());
	}

	public static void setKernelArg(CL cl, long kernel, int idx, CLImage2D image) {
		setKernelMemObjectArg(cl, kernel, idx, image.getHandle());
	}

	public static void setKernelMemObjectArg(CL cl, long kernel, int idx, CLBuffer buffer) {
		setKernelMemObjectArg(cl, kernel, idx, buffer.getHandle());
	}

	public static void setKernelMemObjectArg(CL cl, long kernel, int idx, CLImage2D image) {
		setKernelMemObjectArg(cl, kernel, idx, image.getHandle());
	}	
	
	/**
	 * The argument value is the pointer-sized memory object handle, passed by address as OpenCL
	 * expects for cl_mem arguments.
	 */
	public static void setKernelMemObjectArg(CL cl, long kernel, int idx, long image) {
		PointerBuffer pMem = PointerBuffer.allocateDirect(1);
		pMem.rewind();
		pMem.put(image);
		pMem.rewind();
		int err = cl.clSetKernelArg(kernel, idx, PointerBuffer.ELEMENT_SIZE, pMem.getBuffer());
		checkForError(err);
	}
	
	/**
	 * The size is count * 4. Example: two floats bind 8 bytes, matching a float2 kernel parameter.
	 */
	public static void setKernelArg(CL cl, long kernel, int idx, float... value) {
    	FloatBuffer buffer = Buffers.newDirectFloatBuffer(value);
    	buffer.rewind();
    	int err = cl.clSetKernelArg(kernel, idx, buffer.capacity() * 4, buffer);    	
    	checkForError(err);    			
	}	
	
	public static void setKernelArg(CL cl, long kernel, int idx, int... value) {
		IntBuffer buffer = Buffers.newDirectIntBuffer(value);
		buffer.rewind();
		int err = cl.clSetKernelArg(kernel, idx, buffer.capacity() * 4, buffer);
		checkForError(err);
	}
	
	/**
	 * Binds the images to kernel arguments 0..n-1 in order. It launches a 2D range sized to the
	 * last image's width and height, and lets the implementation pick the local size. It needs at
	 * least one image and only enqueues the kernel, without waiting.
	 */
	public static void simpleImageFilter(CL cl, long cmdQueue, long kernel, CLImage2D... images) {
		PointerBuffer workSize = PointerBuffer.allocateDirect(2);
		int argIdx = 0;
		for(CLImage2D image : images) {
			setKernelMemObjectArg(cl, kernel, argIdx++, image);
		}
		workSize.rewind();
		workSize.put(images[images.length - 1].getWidth()).put(images[images.length - 1].getHeight());
		workSize.rewind();
		
		int err = cl.clEnqueueNDRangeKernel(cmdQueue, kernel, 2, null, workSize, null, 0, null, null);
		checkForError(err);
	}
	
	public static double log2(double n){
		return Math.log(n) / Math.log(2);
	}
	
	/**
	 * Rounds in log space. Example: 5 gives log2 2.32, rounded to 2, so 4; 6 gives 2.58, rounded
	 * to 3, so 8. An input of 0 gives 0, and negative inputs give 1.
	 */
	public static int getNearestPowerOfTwo(int x) {
		double exp = Math.round(log2(x));
		return (int)Math.round(Math.pow(2, exp));
	}
}
