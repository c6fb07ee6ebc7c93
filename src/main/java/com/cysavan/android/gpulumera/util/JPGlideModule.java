/*
 * Configures Glide for the whole app through its annotated module: requests default to ARGB_8888
 * decoding, and the disk cache lives in a "glide_cache" folder under Glide's photo cache
 * directory, capped at 104857600 bytes. No components are registered.
 */
package com.cysavan.android.gpulumera.util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

@GlideModule
public class JPGlideModule extends AppGlideModule {

	@Override
	public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
		super.applyOptions(context, builder);

		// PREFER_ARGB_8888 asks for four bytes per pixel rather than a smaller pixel format.
		builder.setDefaultRequestOptions(RequestOptions.formatOf(DecodeFormat.PREFER_ARGB_8888));
		builder.setDiskCache(new DiskCache.Factory() {
			@Override
			public DiskCache build() {
				File cacheLocation = Glide.getPhotoCacheDir(context, "glide_cache");
				// mkdirs makes sure the folder exists before the LRU wrapper opens it; its result
				// is ignored, so a folder that already exists is fine.
				cacheLocation.mkdirs();
				// 100 MB disk cache
				DiskCache diskLruCacheWrapper = DiskLruCacheWrapper.get(cacheLocation, 104857600L);
				return diskLruCacheWrapper;
			}
		});
	}

	@Override
	public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
	}
}
