/*
 * Gson target for a resolve reply; the capitalised key Answer fills the list, which stays null
 * when the reply has none.
 */
package app.openconnect.Pojos;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ProxyIpPojo {
    @SerializedName("Answer")
    private ArrayList<Answer> answer;

    public ArrayList<Answer> getAnswer() {
        return answer;
    }
}
