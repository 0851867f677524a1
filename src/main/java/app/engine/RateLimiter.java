/*
 * Paces a loop by comparing the clock with the timestamp recorded ten calls earlier. It then
 * sleeps for a computed burst and returns how many ticks are due. timestamps is a ten-slot ring
 * addressed by index, and sleepDelay and phase carry over between calls.
 */
package app.engine;

public final class RateLimiter extends Timing{
	public int burst;
	public int index;
	public int sleepDelay;
	public int phase;
	public long lastTime;
	public long[] timestamps=new long[10];
	@Override
	public final void reset(){
		for(int index=0;index<10;index++){
			timestamps[index]=0L;
		}
	}
	@Override
	public final int waitForTicks(int maxPacketsPerBurst){
		int lastSleepDelay=sleepDelay;
		int lastBurst=burst;
		sleepDelay=300;
		burst=1;
		long currentTime=Clock.nextTimestamp();
		lastTime=currentTime;
		if(timestamps[index]==0L){
			sleepDelay=lastSleepDelay;
			burst=lastBurst;
		}
		else if(currentTime>timestamps[index]){
			sleepDelay=(int)(51200/(currentTime-timestamps[index]));
		}
		if(sleepDelay<25){
			sleepDelay=25;
		}
		if(sleepDelay>256){
			sleepDelay=256;
			burst=(int)(20L-(currentTime-timestamps[index])/10L);
		}
		if(burst>20){
			burst=20;
		}
		timestamps[index]=currentTime;
		index=(index+1)%10;
		int amountDue=0;
		if(burst>1){
			for(int idx=0;idx<10;idx++){
				if(0L!=timestamps[idx]){
					timestamps[idx]+=burst;
				}
			}
		}
		if(burst<maxPacketsPerBurst){
			burst=maxPacketsPerBurst;
		}
		Job.sleep(burst);
		// With sleepDelay 25 and phase 0, eleven steps reach 275, so 11 is returned and phase
		// keeps 19.
		while(phase<256){
			phase+=sleepDelay;
			amountDue++;
		}
		phase&=0xFF;
		return amountDue;
	}
}
