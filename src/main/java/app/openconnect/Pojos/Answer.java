/*
 * One resolve answer record as Gson fills it: numeric type and data.
 */
package app.openconnect.Pojos;

public class Answer {
    private int type;
    private String data;

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
