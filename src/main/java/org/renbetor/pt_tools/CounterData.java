/*
 * Holds counting tallies: start() resets the per-session fields and adds one to total_times, and
 * each count() adds one to the session, overall and daily counts and stamps the time.
 */
package org.renbetor.pt_tools;

public class CounterData {
	//0:idle 1:counting
	public static final int STATUS_IDLE=0;
	public static final int STATUS_COUNTING=1;

	public long  start_time;
	public int time;
	public int total_counter;
	public int current_num;
	public int today_count;
	public int total_times;
	public int target_num;
	public int ranking;
	public int speak_num;
	public int status;
	public long last_count_time;
	public CounterData(){
		current_num=0;
		target_num=0;
		time=0;
		today_count=0;
		speak_num=0;
		status=STATUS_IDLE;
	}
	/**
	 * total_counter, today_count, target_num and ranking are not reset here, so they carry across
	 * sessions.
	 */
	public void start(){
		start_time=System.currentTimeMillis();
		last_count_time=start_time;
		total_times++;
		current_num=0;
		time=0;
		speak_num=0;
	}
	public void stop(){
		// start() and count() already added this session to total_times and total_counter.
	}
	public void count(){
		current_num++;
		total_counter++;
		today_count++;
		last_count_time=System.currentTimeMillis();
	}
}
