/* Stand-in for libopencv_porting: a support library the studio engines load first; nothing is called in it. */
typedef int lib_opencv_porting_is_loaded_only;
