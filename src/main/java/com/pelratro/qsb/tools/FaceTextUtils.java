package com.pelratro.qsb.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.pelratro.qsb.bean.FaceText;

/**
 * Faces in shouts, comments and messages. A face is written in the text as its code, a backslash
 * and "ue" and three digits ("\ue001"); the drawable of the same name without the backslash
 * ("ue001") shows it.
 */
public class FaceTextUtils {

	private static final Pattern FACE_CODE = Pattern.compile("\\\\ue\\d{3}");

	/** The faces there are, in the order a face panel offers them. */
	public static final List<FaceText> faceTexts = new ArrayList<FaceText>();

	static {
		for (String code : new String[] { "\\ue001", "\\ue002", "\\ue003", "\\ue004" }) {
			faceTexts.add(new FaceText(code));
		}
	}

	/** The text with each known face code drawn as its image; other text stays as it is. */
	public static SpannableString toSpannableString(Context context, String text) {
		SpannableString spannable = new SpannableString(text == null ? "" : text);
		Matcher matcher = FACE_CODE.matcher(spannable);
		while (matcher.find()) {
			int resId = context.getResources().getIdentifier(matcher.group().substring(1), "drawable",
					context.getPackageName());
			if (resId != 0) {
				spannable.setSpan(new ImageSpan(context, resId, ImageSpan.ALIGN_BOTTOM), matcher.start(),
						matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}
}
