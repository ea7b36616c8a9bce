/*
 * Pairs a cache lookup status with the bitmap it found, using immutable fields and static
 * factories so that each status gets a matching bitmap. The miss case carries null. Each status
 * also answers whether the caller still has to decode the photo for a given request.
 */
package com.htc.album.mapview.locationtab;

public class PhotoCacheRetrieveResult {
	public final PhotoCacheRetrieveStatus status;
	public final DecodeBitmap decodeBitmap;

	private PhotoCacheRetrieveResult(PhotoCacheRetrieveStatus status, DecodeBitmap decodeBitmap) {
		this.status = status;
		this.decodeBitmap = decodeBitmap;
	}

	public static PhotoCacheRetrieveResult memoryCacheGot(DecodeBitmap decodeBitmap){
		return make(PhotoCacheRetrieveStatus.MEMORY_CACHE_GOT, decodeBitmap);
	}

	public static PhotoCacheRetrieveResult fileCacheGot(DecodeBitmap decodeBitmap){
		return make(PhotoCacheRetrieveStatus.FILE_CACHE_GOT, decodeBitmap);
	}

	public static PhotoCacheRetrieveResult exifMemoryCacheGot(DecodeBitmap decodeBitmap){
		return make(PhotoCacheRetrieveStatus.EXIF_MEMORY_CACHE_GOT, decodeBitmap);
	}

	public static PhotoCacheRetrieveResult noMemoryCacheNorFileCache(){
		return make(PhotoCacheRetrieveStatus.NO_MEMORY_CACHE_NOR_FILE_CACHE, null);
	}

	private static PhotoCacheRetrieveResult make(PhotoCacheRetrieveStatus status, DecodeBitmap decodeBitmap){
		return new PhotoCacheRetrieveResult(status, decodeBitmap);
	}

	/**
	 * Each constant overrides isDecodeOperationNecessary, so adding a status forces a decision
	 * about decoding.
	 */
	public enum PhotoCacheRetrieveStatus {
		NO_MEMORY_CACHE_NOR_FILE_CACHE() {
			@Override
			public boolean isDecodeOperationNecessary(DecodePhotoInfo decodePhotoInfo) {
				// Nothing was cached, so a decode is needed whatever the request.
				return true;
			}
		},
		MEMORY_CACHE_GOT() {
			@Override
			public boolean isDecodeOperationNecessary(DecodePhotoInfo decodePhotoInfo) {
				return false;
			}
		},
		EXIF_MEMORY_CACHE_GOT() {
			@Override
			public boolean isDecodeOperationNecessary(DecodePhotoInfo decodePhotoInfo) {
				// An exif bitmap from memory is enough only when the request itself asks for exif;
				// otherwise a full decode follows.
				return !decodePhotoInfo.isRequestExif();
			}
		},
		FILE_CACHE_GOT() {
			@Override
			public boolean isDecodeOperationNecessary(DecodePhotoInfo decodePhotoInfo) {
				return false;
			}
		};

		public abstract boolean isDecodeOperationNecessary(DecodePhotoInfo decodePhotoInfo);
	}

}
