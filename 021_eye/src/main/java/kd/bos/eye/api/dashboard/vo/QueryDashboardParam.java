/*
 * Filter for a dashboard search. home is text rather than a boolean, so an absent flag stays null
 * and can be told apart from "false".
 */
package kd.bos.eye.api.dashboard.vo;

/**
 * Dashboard query: home flag and a keyword for title and remark.
 */
public class QueryDashboardParam {

    private String home;
    private String keyWord;

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }
}
