package com.elvetro.nElvetro.model;

import android.content.Context;

import com.elvetro.nElvetro.content.ModelListLoader;
import com.elvetro.nElvetro.network.ElvetroApi;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Referral extends Model {
    private String title;
    private String subtitle;
    private String shareSubject;
    private String shareMessage;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        // Splitting on the bold element drops the bolded text and joins its neighbours with a
        // space. For example, "Share<b>X</b>now" gives "Share now". With nothing after the bold
        // element, or no bold element, only the leading text is returned. Any later parts are ignored.
        String[] parts = subtitle.split("<b>(.*?)</b>");

        return parts.length > 1 ? parts[0] + " " + parts[1] : parts[0];
    }

    public String getShareMessage() {
        return shareMessage;
    }

    public String getShareSubject() {
        return shareSubject;
    }

    public String getPromoCode() {
        String code = null;

        Pattern p = Pattern.compile("<b>(.*?)</b>");
        Matcher m = p.matcher(subtitle);

        // Keeps the last bold match. Returns null when the subtitle has none.
        while (m.find()) {
            code = m.group(1);
        }

        return code;
    }

    /**
     * Returns the client's referral list unchanged.
     */
    public static class Loader extends ModelListLoader<Referral> {
        public Loader(Context context) { super(context); }

        @Override
        public List<Referral> fetch() {
            return ElvetroApi.getClient().referrals();
        }
    }
}
