// Stand-in for the HTC device kit's error (com.htc.lib0.ReflectionFailedException): a platform member that lib0/lib3
// look up by reflection is not there.
package com.htc.lib0;

public class ReflectionFailedException extends Exception {
    public ReflectionFailedException() {
    }

    public ReflectionFailedException(String message) {
        super(message);
    }
}
