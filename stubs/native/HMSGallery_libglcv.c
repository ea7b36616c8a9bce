/* Stand-in for libHMSGallery_libglcv: a support library TimeBreakin loads first; nothing is called in it. */
typedef int lib_HMSGallery_libglcv_is_loaded_only;
