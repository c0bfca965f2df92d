package ru.pelraro.games.android.luckyfields.facebook;

/**
 * The WallPostData class is used to control parameters of extended Facebook wall posts, i.e. those containing
 * some sort of media content, not just a textual message.
 */
public class WallPostData {
	
	/**
	 * The fields are set only in the constructor and have no setters, so an instance keeps its
	 * values. Null arguments are stored as given.
	 */
	private String title;
	private String caption;
	private String description;
	private String iconUrl;
	private String link;
	private String ogObject;
	private String ogAction;
	/**
	 * The constructor always overwrites this initial value with its own argument.
	 */
	private boolean isLightWeight = true;
	
	/**
	 * Constructs a new wall post instance based on given parameters.
	 * @param title - a title caption.
	 * @param caption - a small subtitle.
	 * @param description - a description, longer than the subtitle.
	 * @param iconUrl - an URL of a remote thumbnail.
	 * @param isLightWeight - whether post is simple or rich content.
	 * @param link - a link to put into the action button.
	 * @param ogObject - an Open Graph object.
	 * @param ogAction - an Open Graph action.
	 */
	public WallPostData(String title, String caption, String description, String iconUrl, boolean isLightWeight,
                        String link, String ogObject, String ogAction)
	{
		this.title = title;
		this.caption = caption;
		this.description = description;
		this.iconUrl = iconUrl;
		// Callers pass true for a text-only post and false when the post carries media such as the
		// thumbnail URL.
		this.isLightWeight = isLightWeight;
		this.link = link;
		this.ogObject = ogObject;
		this.ogAction = ogAction;
	}
	
	/**
	 * Fetches a caption, small subtitle.
	 * @return a small subtitle.
	 */
	public String getCaption() {
		return caption;
	}
	
	/**
	 * Fetches a description, longer than subtitle.
	 * @return a description.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Fetches an URL of a thumbnail.
	 * @return an URL string.
	 */
	public String getIconUrl() {
		return iconUrl;
	}
	
	/**
	 * Fetches an URL of the action.
	 * @return an URL string.
	 */
	public String getLink() {
		return link;
	}
	
	/**
	 * Fetches a title.
	 * @return a title.
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * Indicates whether this post is simple or rich. Rich posts
	 * contain at least one media content, i.e. thumbnail URL.
	 * @return true if post is simple text-only, false if it contains multimedia content. 
	 */
	public boolean isLightWeight() {
		return isLightWeight;
	}

    /**
     * Returns the Open Graph object exactly as passed to the constructor, which may be null.
     */
    public String getOGObject() {
        return ogObject;
    }

    /**
     * Returns the Open Graph action exactly as passed to the constructor, which may be null.
     */
    public String getOGAction() {
        return ogAction;
    }
}
