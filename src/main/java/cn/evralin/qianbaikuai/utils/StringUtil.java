/*
 * Static helpers for showing values (file sizes, money, timestamps, masked account, card, ID and
 * name strings) and for checking form input by emptiness, length, regex or comparison with
 * placeholder resource strings. They share no state apart from three date formatters, and some
 * read the application context from AppContext.
 */
package cn.evralin.qianbaikuai.utils;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.account.AccountUtils;
import cn.evralin.qianbaikuai.vo.profile.DebitCard;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	private static final String TAG = "StringUtil";
	
	/**
	 * Built once with the default locale and time zone. The seconds pattern puts two spaces
	 * between the date and the time.
	 */
	private static SimpleDateFormat format2seconds = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");
	private static SimpleDateFormat format2day = new SimpleDateFormat("yyyy/MM/dd");
	private static SimpleDateFormat format2day2 = new SimpleDateFormat("yyyy-MM-dd");
	
	@SuppressWarnings("unused")
	private static class SpannableStringScope {
		public int index;
		public int length;
		public SpannableStringScope(int index, int length) {
			this.index = index;
			this.length = length;
		}
	}
	
	/**
	 * The first division is on longs, so the kilobyte figure is truncated before it becomes a
	 * float. For 1,572,864 bytes, i = 1536 and m = 1.5, which prints "1.50M". For 512,000 bytes, m
	 * is below 1, which prints "500K". The width-10 padding is then stripped.
	 */
	public static String byte2String(Context context, long bytes) {
		float i = bytes / 1024;
		float m = i / 1024;

		String size;
		if (m >= 1) {
			size = String.format("%10.2fM", m);
		} else {
			size = String.format("%10.0fK", i);
		}
		return size.replace(" ", "");
	}
    
	/**
	 * Non-empty parts are appended with a leading space, so a missing nation leaves a leading
	 * space: (null, "Hubei", "Wuhan") gives " Hubei Wuhan". Only when all three parts are empty
	 * does it fall back to the default-district resource.
	 */
	public static String getDistrict(Context context, String nation, String province, 
			String locality) {
		StringBuilder district = new StringBuilder();
		if (!TextUtils.isEmpty(nation)) {
			district.append(nation);
		}
		if (!TextUtils.isEmpty(province)) {
			district.append(" " + province);
		}
		if (!TextUtils.isEmpty(locality)) {
			district.append(" " + locality);
		}
		String districtString = district.toString();
		if (TextUtils.isEmpty(districtString)) {
			districtString = context.getString(R.string.user_detail_default_district);
		}
		return districtString;
	}
	
    public static boolean isHttpUrl(String urlString) {
        return !TextUtils.isEmpty(urlString) && (urlString.startsWith("http://") || urlString.startsWith("https://"));
    }
    
    /**
     * True only when the whole string is one or more ASCII digits. Null, empty, signs, decimals
     * and spaces all give false.
     */
    public static boolean isNumber(final String number) {
        boolean numberVaild = false;
        if (!TextUtils.isEmpty(number)) {
            Pattern pattern = Pattern.compile("[0-9]{1,}");
            Matcher matchCh = pattern.matcher(number);
            numberVaild = matchCh.matches();
        }
        return numberVaild;
    }
	
	/**
	 * Both sides are lower-cased with the default locale before searching. An empty target gives
	 * false here, unlike String.contains.
	 */
	public static boolean containsIgnoreCase(String base, String target) {
		return !TextUtils.isEmpty(base) && !TextUtils.isEmpty(target) 
				&& base.toLowerCase().contains(target.toLowerCase());
	}

    /**
     * The separator goes only between elements: {"a","b","c"} with "," gives "a,b,c". A null array
     * gives "".
     */
    public static String printStringArray(final String[] array, final String separator) {
        StringBuilder sb = new StringBuilder();
        if (array != null) {
            int length = array.length;
            for (int i = 0; i < length; i++) {
                sb.append(array[i]);
                if (i != length - 1) {
                    sb.append(separator);
                }
            }
        }
        return sb.toString();
    }

	/**
	 * Entries are run together with no separator: {"a","b"} gives "[length =2index0=aindex1=b]". A
	 * null array gives "".
	 */
	public static String printStringArray(final String[] array) {
		StringBuilder sb = new StringBuilder();
		if (array != null) {
			int length = array.length;
			sb.append("[length =" + length);
			for (int i = 0; i < length; i++) {
				sb.append("index");
				sb.append(i);
				sb.append("=");
				sb.append(array[i]);
			}
			sb.append("]");
		}
		return sb.toString();
	}
	
	/**
	 * Uses lines times text size as one pixel width for ellipsize. For example, 3 lines at 20px
	 * gives 60px, and longer text is cut with an ellipsis at the end.
	 */
	public static CharSequence formatTextWithImage(final CharSequence strChatter, final float imageTextHeight, final int chatImageLine) {

		CharSequence ellipText = null;
		if (strChatter == null) {
			return ellipText;
		}

		TextPaint textPaint = new TextPaint();
		textPaint.setTextSize(imageTextHeight);
		ellipText = TextUtils.ellipsize(strChatter, textPaint, chatImageLine * imageTextHeight, TextUtils.TruncateAt.END);
		return ellipText;
	}

	/**
	 * Each position is a coin flip between a digit and a letter. A letter takes a second flip
	 * between uppercase (offset 65) and lowercase (offset 97), then adds 0–25.
	 */
	public static String getRandomCharAndNumr(final int length) {
		String val = "";
		Random random = new Random();

		for (int i = 0; i < length; i++) {
			String charOrNum = random.nextBoolean() ? "char" : "num";
			if ("char".equalsIgnoreCase(charOrNum)) 
			{ // 字符串
				int choice = random.nextBoolean() ? 65 : 97; 
				// 取得大写字母还是小写字母
				val += (char) (choice + random.nextInt(26));
			} 
			else if ("num".equalsIgnoreCase(charOrNum)) 
			{ // 数字
				val += String.valueOf(random.nextInt(10));
			}
		}
		return val;
	}
	
	/**
	 * The cast truncates toward zero: 12.99 gives "12" and -3.7 gives "-3".
	 */
	public static String formatMoney2Int(double money) {
		return String.valueOf((int) money);
	}
	/**
	 * Pads to width 10 with two decimals, then strips the spaces: 5.5f gives "5.50".
	 */
	public static String formatMoney(final float money) {
		return String.format("%10.2f", money).replace(" ", "");
	}
	
	/**
	 * "13812345678" gives "138****5678". Characters past the eleventh are dropped, and shorter or
	 * empty input is returned unchanged.
	 */
	public static String formatAccount(String account) {
		String result = account;
		if (!TextUtils.isEmpty(account) && account.length() >= 11) {
			result = account.substring(0, 3) + "****" + account.substring(7, 11);
		}
		return result;
	}

	public static String formatTimeStamp2Seconds(long timeStamp){
		
		return format2seconds.format(new Date(timeStamp));
	}
	
	public static String formatTimeStamp2Day(long timeStamp){
		
		return format2day.format(new Date(timeStamp));
	}
	
	public static String formatTimeStamp2Day2(long timeStamp) {
		return format2day2.format(new Date(timeStamp));
	}
	
	/**
	 * Scopes a key to the current account by prefixing its UID and an underscore.
	 */
	public static String bindUid(String ukey) {
		return AccountUtils.getAccountUID(AppContext.getContext()) + "_" + ukey;
	}
	
	/**
	 * Accepts 6–20 characters, each an ASCII letter, a digit, or one of _ - . @
	 */
	public static boolean isMatchPassword(String password) {
		boolean flag = false;
		if (password != null) {
			Pattern pattern = Pattern.compile("^[-_\\.@\\w]{6,20}$");
			Matcher matcher = pattern.matcher(password);
			flag = matcher.matches();
		}
		return flag;
	}
	
	/**
	 * Only the length is checked, not whether the characters are digits.
	 */
	public static boolean isMatchPhone(String phone) {
		boolean flag = false;
		if (phone != null) {
			if (phone.length() == 11) {
				flag = true;
			} else {
				flag = false;
			}
		}
		return flag;
	}

	public static boolean isMatchComName(String name) {
		return !TextUtils.isEmpty(name) && name.length() >= 4;
	}
	
	public static boolean isMatchComTelArea(String telCode) {
		return !TextUtils.isEmpty(telCode) && telCode.length() <= 4 && telCode.length() >= 3;
	}
	
	public static boolean isMatchComTel(String tel) {
		return !TextUtils.isEmpty(tel) && tel.length() <= 8 && tel.length() >= 7;
	}
	
	public static boolean isMatchComTelExtension(String extension) {
		return extension.length() <= 6;
	}
	
	public static boolean isMatchComDepart(String comDepart) {
		return !TextUtils.isEmpty(comDepart) && comDepart.length() >= 2;
	}
	
	public static boolean isMatchComTime(String comTime) {
		return !TextUtils.isEmpty(comTime);
	}
	
	public static boolean isMatchAddress(String address) {
		return !TextUtils.isEmpty(address) && address.length() >= 4;
	}

	public static boolean isMatchVcode(String vcode) {
		return !TextUtils.isEmpty(vcode);
	}

	/**
	 * Empty is accepted; otherwise exactly 11 characters are required.
	 */
	public static boolean isMatchInviter(String inviter) {
		return inviter.length() == 11 || inviter.length() == 0;
	}
	
	/**
	 * Passes an empty string, or three digits followed by a digit or an uppercase X, such as
	 * "123X".
	 */
	public static boolean isMatchIdCardTile(String title) {
		boolean flag = false;
		if (title != null) {
			if (title.length() == 0) {
				flag = true;
			} else {
				Pattern pattern = Pattern.compile("^\\d{3}[X\\d]$");
				Matcher matcher = pattern.matcher(title);
				flag = matcher.matches();
			}
		}
		return flag;
	}

	public static boolean isMatchBankCard(String bankCard) {
		boolean flag = false;
		if (bankCard != null) {
			Pattern pattern = Pattern.compile("^\\d{13,19}$");
			Matcher matcher = pattern.matcher(bankCard);
			flag = matcher.matches();
		}
		return flag;
	}

	/**
	 * Text still equal to the default hint counts as no selection. The next two methods apply the
	 * same test against their own hints.
	 */
	public static boolean isMatchSelectableItem(String item) {
		return !TextUtils.isEmpty(item)
				&& !item.equals(AppContext.getContext().getResources()
						.getString(R.string.str_default_selectable_hint));
	}

	public static boolean isMatchBankcard(String itemCardId) {
		return !TextUtils.isEmpty(itemCardId)
				&& !itemCardId.equals(AppContext.getContext().getResources()
						.getString(R.string.str_input_bankcard));
	}

	public static boolean isMatchProblemType(String item) {
		return !TextUtils.isEmpty(item)
				&& !item.equals(AppContext.getContext().getResources()
						.getString(R.string.str_default_selectable_item_type));
	}

	/**
	 * One banned substring anywhere fails the name, as does a length over 15. The substrings are
	 * mostly Chinese family terms.
	 */
	public static boolean isMatchIdCardName(String name) {
		return !TextUtils.isEmpty(name)
				&& name.length() >= 1
				&& name.length() <= 15
				&& !name.contains("爸")
				&& !name.contains("妈")
				&& !name.contains("哥")
				&& !name.contains("弟")
				&& !name.contains("姐")
				&& !name.contains("父亲")
				&& !name.contains("母亲")
				&& !name.contains("娘")
				&& !name.contains("媳妇")
				&& !name.contains("婆")
				&& !name.contains("外")
				&& !name.contains("老");

	}
	
	/**
	 * Needs 18 characters: a leading 1–9, sixteen digits, then a digit or an uppercase X. A
	 * lowercase x fails.
	 */
	public static boolean isMatchIdCard(String title) {
		boolean flag = false;
		if (title != null) {
			Pattern pattern = Pattern.compile("^[1-9]\\d{16}[X0-9]$");
			Matcher matcher = pattern.matcher(title);
			flag = matcher.matches();
		}
		return flag;
	}
	
	public static boolean isMatchSchool(String school) {
		boolean flag = false;
		if (school != null) {
			if (school.length() >= 4) {
				flag = true;
			}
		}
		return flag;
	}
	
	public static boolean isMatchQQ(String qq) {
		boolean flag = false;
		if (qq != null) {
			Pattern pattern = Pattern.compile("^\\d{5,12}$");
			Matcher matcher = pattern.matcher(qq);
			flag = matcher.matches();
		}
		return flag;
	}
	
	public static boolean isMatchEmail(String email) {
		boolean flag = false;
		if (email != null) {
			Pattern pattern = Pattern.compile("^.+@[-\\w]+(\\.[-\\w]+)+$");
			Matcher matcher = pattern.matcher(email);
			flag = matcher.matches();
		}
		return flag;
	}
	
	public static boolean isMatchFeedBack(String content) {
		
		boolean flag = false;
		if ( content != null ) {

			if ( !TextUtils.isEmpty(content) && content.length() >= 3 ) {
				flag = true;
			} else {
				flag = false;
			}
		} 
		
		return flag;
	}
	
	/**
	 * Masks only the first character: "Alice" gives "*lice" and "A" gives "*".
	 */
	public static String formatNameForShow(String name) {
		
		String result = name;
		
		if (name != null && name.length() > 0) {
			result = "*" + name.substring(1, name.length());
		}
		return result;
	}
	
	/**
	 * Always shows the same fixed mask before the last four characters, whatever the real length.
	 * Inputs of four characters or fewer are returned as they are.
	 */
	public static String formatBankCardForShow(String cardNo) {
		
		String result = cardNo;
		
		if (cardNo != null && cardNo.length() > 4) {
			
			result = "****  ****  ****  " + cardNo.substring(cardNo.length() - 4, cardNo.length());
		}
		
		return result;
	}
	
	public static String formatIdCardForShow(String cardID) {
		
		String result = cardID;
		
		if (cardID != null && cardID.length() > 4) {
			
			result = "**************" + cardID.substring(cardID.length() - 4, cardID.length());
		}
		
		return result;
	}
	
	/**
	 * Returns null rather than the input when the card is missing or too short. Exactly four
	 * characters is accepted, and the bank name is joined with no separator.
	 */
	public static String formatDebitCardForShow(DebitCard card) {
		
		String result = null;
		
		if (card != null && card.cardNo != null 
				&& card.cardNo.length() >= 4) {			
			result = card.bankName + card.cardNo.substring(card.cardNo.length() - 4, card.cardNo.length());
		}
		
		return result;
	}
	
	/**
	 * "+86 138 1234 5678" becomes "13812345678". A leading 86 is dropped after cleaning, with or
	 * without the plus sign.
	 */
	public static String formatPhoneNumber(String phoneNumber) {

		String destination = phoneNumber;
		if (destination != null) {
			destination = destination.replace(" ", "").replace("+","");
			if (destination.startsWith("86")) {
				destination = destination.substring(2, destination.length());
			}
		}
		return destination;
	}
	
	
}
