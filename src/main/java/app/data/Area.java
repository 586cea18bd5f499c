package app.data;

/**
 * A country or region: the country picker lists one per ISO code, and the volcano list groups
 * volcanoes by them.
 */
public class Area {
    public int id;
    public String name = "";
    public String code = "";

    public Area() {
    }

    public Area(int id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
