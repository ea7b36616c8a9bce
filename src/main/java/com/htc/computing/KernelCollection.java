/*
 * Builds an OpenCL program, then uses reflection to bind each long field of the runtime class to
 * the program's kernel whose name matches the field name. release frees those kernels and then the
 * program. init throws if a program is already held; release zeroes that handle, so init can run
 * again afterwards.
 */
package com.htc.computing;

import android.content.Context;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opencl.llb.CL;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KernelCollection {

    protected static final Logger LOG = Logger.getLogger(KernelCollection.class.getName());

    protected long mProgram = 0;

    public void init(String TAG, Context ctx, CL cl, long context, long deviceId, Object source, String options) {
        if (mProgram != 0) {
            throw new IllegalStateException("KernelCollection has been initialized: " + mProgram);
        }

        // getDeclaredFields on the runtime class lists only fields declared by that class, so when
        // init runs on a subclass, base-class fields such as mProgram are not treated as kernels.
        final Class<? extends KernelCollection> klass = getClass();
        final IntBuffer status = Buffers.newDirectIntBuffer(1);

        mProgram = CLUtils.buildProgram(TAG, ctx, cl, context, deviceId, source, options);

        final Field[] fields = klass.getDeclaredFields();

        // Each long field of a subclass is bound to the kernel of the same name.
        for (Field field : fields) {
            final String kernelName = field.getName();

            if (!field.getType().equals(long.class)) {
                continue;
            }

            try {
                field.setAccessible(true);

                ((Buffer) status).rewind();
                final long kernelHandle = cl.clCreateKernel(mProgram, kernelName, status);
                ((Buffer) status).rewind();
                CLUtils.checkForError(status.get(0));

                field.setLong(this, kernelHandle);
            } catch (Throwable t) {
                LOG.log(Level.WARNING, "Fail to bind kernel :" + kernelName, t);
            }
        }

    }

    public void release(CL cl) {
        final Class<? extends KernelCollection> klass = getClass();

        final Field[] fields = klass.getDeclaredFields();

        for (Field field : fields) {
            if (!field.getType().equals(long.class)) {
                continue;
            }

            try {
                field.setAccessible(true);

                final long kernelHandle = field.getLong(this);
                // Zero marks a field with no kernel, either never bound or already released, so
                // repeat release calls skip it.
                if (kernelHandle != 0) {
                    final int error = cl.clReleaseKernel(kernelHandle);
                    CLUtils.checkForError(error);
                    field.setLong(this, 0);
                }
            } catch (IllegalAccessException ex) {
                LOG.log(Level.SEVERE, null, ex);
            } catch (IllegalArgumentException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }

        // Kernels are released before the program they were created from; zeroing mProgram lets
        // init run again.
        if (mProgram != 0) {
            final int error = cl.clReleaseProgram(mProgram);
            CLUtils.checkForError(error);
            mProgram = 0;
        }
    }
}
