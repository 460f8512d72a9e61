/*
 * Date helpers plus a mood classifier driven by four static thresholds. set_floor_upper must run
 * first to fill the pNN50 and heart-rate ranges for an age and sex. check_mental_values then
 * places a heart rate and a pNN50 value below, inside or above those ranges and returns one of
 * nine labels, or "-". The thresholds are shared static state, so each set_floor_upper call
 * changes all later classifications.
 */
package com.torvoro.utils;

import com.torvoro.data.SDUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	/**
	 * The current time minus one minute, in the default time zone.
	 */
	public static Date getLastMinute() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
		Calendar calendar = Calendar.getInstance();//得到当前日期
		calendar.add(Calendar.MINUTE, -1);//设置为前一分钟
		return calendar.getTime();   //得到前一分钟的时间

	}

	/**
	 * 判断两个时间是在天上是否相差多少天
	 * @param start
	 *            开始时间
	 * @param end
	 *            结束时间
	 * @param day
	 *            相差大于多少天
	 * @return 是否大于day
	 */
	public static boolean isDateBeforeDays(Date start, Date end, int day) {
		// True only when start is more than day whole days after end. The product is computed in
		// long, so large day values do not overflow. Example: start 3 days plus 1 ms after end,
		// with day 3, gives true; an exact 3-day gap gives false.
		if (day < 0)
			return false;
		if (start == null || end == null)
			return false;
		long star_ = start.getTime();
		long end_ = end.getTime();
		long d = 24 * 60 * 60 * 1000;
		if ((star_ - end_) > (day * d)) {
			return true;
		}
		return false;
	}

	/**
	 * Compares day, month and year in the default time zone, ignoring the time of day.
	 */
	public static boolean isInTheSameDay(Date time1, Date time2) {

		Calendar c1 = Calendar.getInstance();
		c1.setTime(time1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(time2);
		if ((c1.get(Calendar.DAY_OF_MONTH) == c2
				.get(Calendar.DAY_OF_MONTH))
				&& (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH))
				&& (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR))) {
			return true;
		}
		return false;
	}

	/**
	 * 设计pnn50正常值范围以及心率正常值范围
	 * 
	 * @param age
	 *            年龄
	 * @param sex
	 *            性别
	 */
	public static void set_floor_upper(int age, int sex) {
		// Ages under 20, including 0 or negative, take the first pNN50 band, and 60 or over takes
		// the last. For heart rate, sex 1 selects one table and any other value the other. Ages
		// under 18 get the same limits as 18–29.
		if (age <20) {
			pnn50_floor = 0.152f;
			pnn50_upper = 0.452f;
		} else if (20 <= age && age < 30) {
			pnn50_floor = 0.11f;
			pnn50_upper = 0.334f;
		} else if (30 <= age && age < 40) {
			pnn50_floor = 0.08f;
			pnn50_upper = 0.304f;
		} else if (40 <= age && age < 50) {
			pnn50_floor = 0.017f;
			pnn50_upper = 0.223f;
		} else if (50 <= age && age < 60) {
			pnn50_floor = 0.0227f;
			pnn50_upper = 0.1793f;
		} else {
			pnn50_floor = -0.034f;
			pnn50_upper = .234f;
		}

		// 设置心率范围
		if (sex == 1) {
			if (18 <= age && age <= 29) {
				heart_floor = (51);
				heart_upper = (96);
			} else if (30 <= age && age <= 39) {
				heart_floor = (52);
				heart_upper = (94);
			} else if (40 <= age && age <= 49) {
				heart_floor = (51);
				heart_upper = (93);
			} else if (50 <= age && age <= 59) {
				heart_floor = (53);
				heart_upper = (92);
			} else if (60 <= age) {
				heart_floor = (51);
				heart_upper = (97);
			} else {
				heart_floor = (51);
				heart_upper = (96);
			}

		} else {
			if (18 <= age && age <= 29) {
				heart_floor = (57);
				heart_upper = (100);
			} else if (30 <= age && age <= 39) {
				heart_floor = (56);
				heart_upper = (94);
			} else if (40 <= age && age <= 49) {
				heart_floor = (55);
				heart_upper = (91);
			} else if (50 <= age && age <= 59) {
				heart_floor = (51);
				heart_upper = (95);
			} else if (60 <= age) {
				heart_floor = (51);
				heart_upper = (99);
			} else {
				heart_floor = (57);
				heart_upper = (100);
			}
		}
	}

	/**
	 * All four stay 0 until set_floor_upper runs, and check_mental_values compares against
	 * whatever was set last.
	 */
	public static float pnn50_floor;
	public static float pnn50_upper;
	public static float heart_floor;
	public static float heart_upper;

	/**
	 * 传入心率和pnn50来判断心理状态
	 * 
	 * @param heart
	 *            传入心率
	 * @param pnn50
	 *            传入pnn50指数
	 * @return 心理状态，无法判断时为 -
	 */
	public static String check_mental_values(int heart, float pnn50) {
		// Heart rates above 150 are capped before comparing. Example, after set_floor_upper(25, 1)
		// gives heart 51–96 and pNN50 0.11–0.334: heart 100 with pNN50 0.2 is above range with
		// normal pNN50, so the result is "烦躁". A NaN pNN50 fails every comparison and stays "-".
		if (heart > 150)
			heart = 150;
		String result = "-";
		// 其中紧张 ==心率>心率上限 并且pnn50小于pnn50正常值下限
		if (pnn50 < pnn50_floor && heart > heart_upper)
			result = "紧张";
		// 烦躁 ==心率>心率上限 并 pnn50下限<= pnn50<= pnn50上限
		else if ((pnn50_floor <= pnn50 && pnn50 <= pnn50_upper)
				&& heart > heart_upper)
			result = "烦躁";
		// 焦虑 == 心率>心率上限 并 pnn50>pnn50上限
		else if (pnn50 > pnn50_upper && heart > heart_upper)
			result = "焦虑";
		// 轻度紧张= 心率下限 <=心率 <=心率上限 并 pnn50<pnn50下限
		else if (pnn50 < pnn50_floor && heart >= heart_floor
				&& heart <= heart_upper)
			result = "轻度紧张";
		// 平衡==心率范围内 pnn50正常值范围内
		else if ((pnn50_floor <= pnn50 && pnn50 <= pnn50_upper)
				&& heart >= heart_floor && heart <= heart_upper)
			result = "平衡";
		// 轻度焦虑== 心率下限 <=心率 <=心率上限 并 pnn50>pnn50上限
		else if (pnn50 > pnn50_upper && heart >= heart_floor
				&& heart <= heart_upper)
			result = "轻度焦虑";
		// 郁闷 =心率 < 心率下限并 pnn50< pnn50下限
		else if (pnn50 <  pnn50_floor && heart < heart_floor)
			result = "郁闷";
		// 注意力分散= 心率< 心率下限并 pnn50下限<= pnn50<= pnn50上限
		else if ((pnn50_floor <= pnn50 && pnn50 <= pnn50_upper)
				&& heart < heart_floor)
			result = "注意力分散";
		// 慵懒 ==心率< 心率下限并 pnn50 > pnn50上限
		else if (pnn50 > pnn50_upper && heart < heart_floor)
			result = "慵懒";
		// 不在以上值内则为 -
		if (heart == 0 && pnn50 == 0) {
			// Both values 0 means no measurement, so the result is forced to "-" even if a branch
			// matched.
			result = "-";
		}
		return result;
	}

	public static long getIntervalDays(Date startDate, Date endDate) {

		// Integer division truncates toward zero: a 36-hour gap gives 1, and an end before the
		// start gives a negative count.
		return (endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24);

	}

	public static Date getDateByFormat(String str_date, String format) {

		return getDateByFormat(str_date, new SimpleDateFormat(format));

	}

	private static Date getDateByFormat(String str_date, SimpleDateFormat format) {

		Date result = null;

		try {

			// Returns null when parsing fails, after printing the trace; a new formatter is built
			// per call.
			result = format.parse(str_date);

		} catch (ParseException e) {

			e.printStackTrace();

		}

		return result;

	}

	public static String dateFormat(Date date, String pattern) {
		// Delegates formatting to SDUtils with the given pattern.
		return SDUtils.dateFormat(date, pattern);
	}
}
