/*
 * Represents a narrower native ad slot that accepts only the banner and promo formats. It hands
 * them to the same generic base class and exposes just the current banner's main image.
 */
package ru.pelraro.android.mytarget.nativeads;

import android.content.Context;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.android.mytarget.Tracer;
import ru.pelraro.android.mytarget.ads.CustomParams;
import ru.pelraro.android.mytarget.core.facades.AbstractNativeAd;
import ru.pelraro.android.mytarget.nativeads.banners.NativeImageBanner;

public class NativeImageAd extends AbstractNativeAd<NativeImageBanner>
{
	/**
	 * Teaser is left out here, so this slot asks the base class for fewer formats than the common
	 * ad does.
	 */
	private static final List<String> supportedFormats = new ArrayList<String>()
	{{
		add("banner");
		add("promo");
	}};

	public NativeImageAd(int slotId, Context context)
	{
		this(slotId, context, null);
	}

	public NativeImageAd(int slotId, Context context, CustomParams customParams)
	{
		super(slotId, supportedFormats, context, customParams);
		Tracer.i("NativeImageAd created. Version: 4.0.16");
	}

	/**
	 * Silently skipped while no banner is set, like the common ad's image and icon loaders.
	 */
	public void loadImageToView(ImageView imageView)
	{
		if(banner != null)
		{
			loadImageDataToView(banner.getImage(), imageView);
		}
	}

	public interface NativeImageAdListener extends AbstractNativeAd.NativeAdListener<NativeImageAd>
	{
	}
}
