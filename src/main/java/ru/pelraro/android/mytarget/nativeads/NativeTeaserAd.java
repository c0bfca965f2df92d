/*
 * Native ad facade for teaser banners. It hands the slot, a fixed list of accepted formats and
 * optional custom parameters to the shared native-ad base class, and adds one helper that draws
 * the loaded banner's icon into an ImageView.
 */
package ru.pelraro.android.mytarget.nativeads;

import android.content.Context;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.android.mytarget.Tracer;
import ru.pelraro.android.mytarget.ads.CustomParams;
import ru.pelraro.android.mytarget.core.facades.AbstractNativeAd;
import ru.pelraro.android.mytarget.nativeads.banners.NativeTeaserBanner;

public class NativeTeaserAd extends AbstractNativeAd<NativeTeaserBanner> {
	
	private final static List<String> supportedFormats = new ArrayList<String>() 
	{
	{
		add("promo");
        add("teaser");
	}
	};
	
	public interface NativeTeaserAdListener extends NativeAdListener<NativeTeaserAd> {
	}
		
	public NativeTeaserAd(int slotId, Context context) {
		this(slotId, context, null);			
	}
	
	public NativeTeaserAd(int slotId, Context context, CustomParams customParams) 
	{
		super(slotId, supportedFormats, context, customParams);
		Tracer.i("NativeTeaserAd created. Version: 4.0.16");
	}
			    
    public void loadIconToView(ImageView imageView) {
        // Does nothing until a banner has been loaded, so calling it early leaves the view
        // unchanged.
        if (banner != null) {
            loadImageDataToView(banner.getIcon(), imageView);
        }
    }
}
