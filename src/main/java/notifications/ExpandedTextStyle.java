package notifications;

/** Shows the whole text when the notification is expanded. */
public final class ExpandedTextStyle {
    public CharSequence text;
}
