/*
 * Shared helpers for screens and the database: round-number kWh axis labels, calendar day and
 * month comparison, and date text in the calendar's own time zone, optionally followed by the
 * weekday.
 */
package jp.co.mirira.WattnowLite;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 画面とDBで共通に使う処理
 */
public class Common {

	private static final String[] WEEK = {"日", "月", "火", "水", "木", "金", "土"};

	/**
	 * グラフ縦軸(kWh)の目盛り文字列。"0"から等間隔で、max以上の切りのいい値で終わる(3～6個)。
	 * Example: 3.7 gives 0,1,2,3,4 and 12.3 gives 0,5,10,15. No data (0 or less) gives 0 to 1.
	 */
	public static String[] getGlidNum(float max) {
		// データなしでも上限は正にする。小さすぎる値は文字が長くならないよう0.01に揃える
		if (!(max > 0)) {
			max = 1f;
		} else if (max < 0.01f) {
			max = 0.01f;
		}

		// 目盛り幅は 1,2,5 x 10^n のうち max/5 以上で一番小さいもの
		double raw = max / 5.0;
		// raw is scaled into f in [1, 10) by its power of ten; for 3.7, raw 0.74 gives exp -1 and
		// f 7.4.
		int exp = (int) Math.floor(Math.log10(raw));
		double f = raw / Math.pow(10, exp);
		int m;
		// The small tolerances keep float error just above 1, 2 or 5 from moving to the next size;
		// f 7.4 falls through, giving step 1.
		if (f <= 1.000001) {
			m = 1;
		} else if (f <= 2.000001) {
			m = 2;
		} else if (f <= 5.000001) {
			m = 5;
		} else {
			m = 1;
			exp++;
		}
		BigDecimal step = BigDecimal.valueOf(m).scaleByPowerOfTen(exp);

		// Subtracting a little keeps an exact multiple from gaining an extra label: 1 with step
		// 0.2 gives n 5.
		int n = (int) Math.ceil(max / step.doubleValue() - 0.000001);
		// Keeps at least three labels.
		if (n < 2) n = 2;
		// 誤差で一番上の目盛りがmaxを下回らないようにする
		while (step.multiply(BigDecimal.valueOf(n)).floatValue() < max) n++;

		String[] grid = new String[n + 1];
		grid[0] = "0";
		for (int i = 1; i <= n; i++) {
			// Without stripTrailingZeros and toPlainString, 0.2 times 5 would show "1.0" and step
			// 10 would show "1E+1".
			grid[i] = step.multiply(BigDecimal.valueOf(i)).stripTrailingZeros().toPlainString();
		}
		return grid;
	}

	public static boolean isSameDay(Calendar c1, Calendar c2) {
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
				&& c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
	}

	public static boolean isSameMonth(Calendar c1, Calendar c2) {
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
	}

	/**
	 * 例: "yyyy/MM" -> "2024/03"
	 */
	public static String getDateString(Calendar c, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.JAPAN);
		// Without this, fields near midnight could be formatted in the default zone and land on
		// another day.
		sdf.setTimeZone(c.getTimeZone());
		return sdf.format(c.getTime());
	}

	/**
	 * 曜日付き。例: "MM/dd" -> "03/05(水)" (GraphActivity.getDayTextMMddWと同じ形)
	 */
	public static String getDateWeekString(Calendar c, String pattern) {
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes WEEK.
		return getDateString(c, pattern) + "(" + WEEK[c.get(Calendar.DAY_OF_WEEK) - 1] + ")";
	}
}
