/* Stand-in for libHMSGallery_libNEONImage: a support library TimeBreakin loads first; nothing is called in it. */
typedef int lib_HMSGallery_libNEONImage_is_loaded_only;
