/*
 * Holds one snapshot of status values, with channel frequencies and duties kept as strings; the
 * constructor gives most fields a default.
 */
package f100;

public class statusBlock {
	
	long totalTime,remainTime;
	int linePtr;
	String chanAFreq,chanBFreq,chanCFreq,chanDFreq,chanEFreq,chanFFreq,chanADuty,chanBDuty,chanFDuty,trDBHits;
	int status;
	short magic;
	String msg,largeMsg;
	boolean GRSDetect;
	
	public statusBlock() {
		super();
		totalTime=0;
		remainTime=0;
		linePtr=0;
		// Status starts at 1, unlike the other numeric fields, which start at 0.
		status=1;
		magic=0;
		chanAFreq="0.0";
		chanBFreq="0.0";
		chanCFreq="0.0";
		chanDFreq="0.0";
		chanEFreq="0.0";
		chanFFreq="0.0";
		chanADuty="50.0";
		chanBDuty="50.0";
		chanFDuty="50.0";
		msg="";
		largeMsg="";
		GRSDetect=false;
	}
	
}
