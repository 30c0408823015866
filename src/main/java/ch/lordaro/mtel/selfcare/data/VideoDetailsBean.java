/*
 * Carries the details of one video item as a mutable bean: numeric id and year, type, title,
 * cover, a rating id/value pair, breadcrumb and description, plus nine more string fields spelled
 * as declared below. Nothing is validated or converted. The no-argument constructor leaves strings
 * null and ints 0. The full constructor takes all eighteen values by position.
 */
package ch.lordaro.mtel.selfcare.data;

public class VideoDetailsBean {

    private int id;
    private String type;
    private String title;
    /**
     * An int, so a missing year can only show up as 0, the default from the no-argument
     * constructor.
     */
    private int year;
    private String cover;

    /**
     * Both parts of the rating are kept as strings; nothing here parses or checks rate_value.
     */
    private String rate_id;
    private String rate_value;

    private String breadcrumb;
    private String description;
    /**
     * These nine fields start with a capital letter and some contain non-ASCII letters, so the
     * source must be compiled with a matching encoding; getters and setters keep the same
     * spelling.
     */
    private String Producent;
    private String Scenario;
    private String Režija;
    private String Direktor_fotografije;
    private String Scenograf;
    private String Kostimograf;
    private String Kompozitor;
    private String Montažer;
    private String Glumci;

    public VideoDetailsBean(){}

    /**
     * Arguments are positional and fifteen of them are Strings, so swapping two compiles without
     * warning; their order follows the field order above.
     */
    public VideoDetailsBean(int id, String type, String title, int year, String cover, String rate_id, String rate_value, String breadcrumb, String description, String producent, String scenario, String režija, String direktor_fotografije, String scenograf, String kostimograf, String kompozitor, String montažer, String glumci) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.year = year;
        this.cover = cover;
        this.rate_id = rate_id;
        this.rate_value = rate_value;
        this.breadcrumb = breadcrumb;
        this.description = description;
        // These assignments need no this. prefix because each parameter name starts lowercase and
        // so does not shadow its capitalised field.
        Producent = producent;
        Scenario = scenario;
        Režija = režija;
        Direktor_fotografije = direktor_fotografije;
        Scenograf = scenograf;
        Kostimograf = kostimograf;
        Kompozitor = kompozitor;
        Montažer = montažer;
        Glumci = glumci;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getRate_id() {
        return rate_id;
    }

    public void setRate_id(String rate_id) {
        this.rate_id = rate_id;
    }

    public String getRate_value() {
        return rate_value;
    }

    public void setRate_value(String rate_value) {
        this.rate_value = rate_value;
    }

    public String getBreadcrumb() {
        return breadcrumb;
    }

    public void setBreadcrumb(String breadcrumb) {
        this.breadcrumb = breadcrumb;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProducent() {
        return Producent;
    }

    public void setProducent(String producent) {
        Producent = producent;
    }

    public String getScenario() {
        return Scenario;
    }

    public void setScenario(String scenario) {
        Scenario = scenario;
    }

    /**
     * Callers must use this exact spelling, diacritic included, because the class has no
     * ASCII-named alias for this property.
     */
    public String getRežija() {
        return Režija;
    }

    public void setRežija(String režija) {
        Režija = režija;
    }

    public String getDirektor_fotografije() {
        return Direktor_fotografije;
    }

    public void setDirektor_fotografije(String direktor_fotografije) {
        Direktor_fotografije = direktor_fotografije;
    }

    public String getScenograf() {
        return Scenograf;
    }

    public void setScenograf(String scenograf) {
        Scenograf = scenograf;
    }

    public String getKostimograf() {
        return Kostimograf;
    }

    public void setKostimograf(String kostimograf) {
        Kostimograf = kostimograf;
    }

    public String getKompozitor() {
        return Kompozitor;
    }

    public void setKompozitor(String kompozitor) {
        Kompozitor = kompozitor;
    }

    /**
     * Same as above: the accessor name carries the non-ASCII letter of its field.
     */
    public String getMontažer() {
        return Montažer;
    }

    public void setMontažer(String montažer) {
        Montažer = montažer;
    }

    public String getGlumci() {
        return Glumci;
    }

    public void setGlumci(String glumci) {
        Glumci = glumci;
    }
}
