/*
 * Holds the binding settings a view reads from its XML attributes: the data key it shows, the keys
 * that drive its visibility and enabled state, its background, its size, the name of its click
 * handler, validation limits and list-click flags. fromAttributes checks each attribute name
 * against a fixed set and copies the matching values. Names it does not know are ignored.
 * DataBinder later sets owner and indexes views by these keys.
 */
package app.view.binding;

import android.util.AttributeSet;

public class BindConfig {
    public DataBinder owner;
    /**
     * Data key, possibly dotted such as "user.name", whose value this view shows.
     */
    public String bind;
    /**
     * Boolean data key; a leading '!' inverts it, so "!busy" shows the view while busy is false.
     */
    public String visible;
    public String enable;
    public String background;
    public String width;
    public String height;
    /**
     * Name of a public method on DataBinder's target that takes one View and runs on click.
     */
    public String click;
    public String validateMsg;
    /**
     * Zero when the attribute is absent.
     */
    public int validateMinLength = 0;
    public int validateMaxLength = 0;
    public boolean formField;
    public boolean listPartClick = false;
    public boolean listPartLongClick = false;
    /**
     * When true on a bindable ViewGroup, ViewCollector also collects bindables inside it;
     * fromAttributes leaves it false.
     */
    public boolean recurse = false;

    public static BindConfig fromAttributes(AttributeSet attrs) {
        // With no attributes the result is an all-default config with no keys set.
        if (attrs == null) {
            return new BindConfig();
        }
        BindConfig bc = new BindConfig();
        int ac = attrs.getAttributeCount();
        for (int i = 0; i < ac; i++) {
            String na = attrs.getAttributeName(i);
            // If a name repeats, the later value overwrites the earlier one.
            switch (na) {
                case "jbind":
                    bc.bind = attrs.getAttributeValue(i);
                    break;
                case "jvisible":
                    bc.visible = attrs.getAttributeValue(i);
                    break;
                case "jenable":
                    bc.enable = attrs.getAttributeValue(i);
                    break;
                case "jbackground":
                    bc.background = attrs.getAttributeValue(i);
                    break;
                case "jwidth":
                    bc.width = attrs.getAttributeValue(i);
                    break;
                case "jheight":
                    bc.height = attrs.getAttributeValue(i);
                    break;
                case "jclick":
                    bc.click = attrs.getAttributeValue(i);
                    break;
                case "jformfield":
                    bc.formField = attrs.getAttributeBooleanValue(i, false);
                    break;
                case "jvalidateMsg":
                    bc.validateMsg = attrs.getAttributeValue(i);
                    break;
                case "jvalidateMinLength":
                    bc.validateMinLength = attrs.getAttributeIntValue(i, 0);
                    break;
                case "jvalidateMaxLength":
                    bc.validateMaxLength = attrs.getAttributeIntValue(i, 0);
                    break;
                case "jlistPartClick":
                    bc.listPartClick = attrs.getAttributeBooleanValue(i, false);
                    break;
                case "jlistPartLongClick":
                    bc.listPartLongClick = attrs.getAttributeBooleanValue(i, false);
                    break;
            }
        }
        return bc;
    }
}
