/*
 * Names drawable resource ids for list-row icons; rows store these ints under their "icon" key.
 */
package app.res2;

public final class IconRes {
    public final static int ICON_AUDIO =  R.drawable.ic_audio_file;
    public final static int ICON_SUBTITLE =  R.drawable.ic_subtitle_file;
    public final static int ICON_ITEM =  R.drawable.ic_list_item;
    public final static int ICON_VIDEO =  R.drawable.ic_video;
}
