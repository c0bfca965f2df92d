/*
 * Represents a native ad slot that accepts the banner, promo and teaser formats. It passes that
 * format list, the slot id, the context and optional custom parameters to the generic base class.
 * Once the base class holds a banner, it exposes that banner's image, icon and type.
 */
package ru.pelraro.android.mytarget.nativeads;

import android.content.Context;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.android.mytarget.Tracer;
import ru.pelraro.android.mytarget.ads.CustomParams;
import ru.pelraro.android.mytarget.core.facades.AbstractNativeAd;
import ru.pelraro.android.mytarget.nativeads.banners.NativeCommonBanner;

public class NativeCommonAd extends AbstractNativeAd<NativeCommonBanner>
{
	/**
	 * Created once and shared by every instance as the formats this slot accepts.
	 */
	private static final List<String> supportedFormats = new ArrayList<String>()
	{{
		add("banner");
		add("promo");
		add("teaser");
	}};

	public NativeCommonAd(int slotId, Context context)
	{
		this(slotId, context, null);
	}

	public NativeCommonAd(int slotId, Context context, CustomParams customParams)
	{
		super(slotId, supportedFormats, context, customParams);
		Tracer.i("NativeCommonAd created. Version: 4.0.16");
	}

	/**
	 * Does nothing while no banner is set, so calling it early leaves the view untouched.
	 */
	public void loadImageToView(ImageView imageView)
	{
		if(banner != null)
		{
			loadImageDataToView(banner.getImage(), imageView);
		}
	}

	public void loadIconToView(ImageView imageView)
	{
		if(banner != null)
		{
			loadImageDataToView(banner.getIcon(), imageView);
		}
	}

	public String getType()
	{
		// Yields null rather than failing while no banner is set.
		return banner == null ? null : banner.getType();
	}

	public interface NativeCommonAdListener extends AbstractNativeAd.NativeAdListener<NativeCommonAd>
	{
	}
}
