package adapter;

/**
 * One row of the navigation drawer: icon, title and an optional detail line, drawn by
 * {@link app.adapter.ItemAdapter}.
 */
public class DrawerItem {

    private final String title;
    private final int imageResId;
    private final String detail;

    public DrawerItem(String title, int imageResId) {
        this(title, imageResId, null);
    }

    public DrawerItem(String title, int imageResId, String detail) {
        this.title = title;
        this.imageResId = imageResId;
        this.detail = detail;
    }

    public String getTitle() {
        return title;
    }

    public int getImageResId() {
        return imageResId;
    }

    public boolean hasDetail() {
        return detail != null && !detail.isEmpty();
    }

    public String getDetail() {
        return detail;
    }
}
