/*
 * Holds a game title and start and end dates as three strings with getters and setters. Unlike
 * most beans shown, it does not extend BmobObject.
 */
package com.pelratro.qsb.bean;

public class GameBean {
    private String game_title;//游戏名
    /**
     * The dates are plain strings, and nothing parses them or checks that the start comes before
     * the end.
     */
    private String game_start_date;//开始日期
    private String game_end_date;//结束日期

    public String getGame_title() {
        return game_title;
    }

    public void setGame_title(String game_title) {
        this.game_title = game_title;
    }

    public String getGame_start_date() {
        return game_start_date;
    }

    public void setGame_start_date(String game_start_date) {
        this.game_start_date = game_start_date;
    }

    public String getGame_end_date() {
        return game_end_date;
    }

    public void setGame_end_date(String game_end_date) {
        this.game_end_date = game_end_date;
    }


}
