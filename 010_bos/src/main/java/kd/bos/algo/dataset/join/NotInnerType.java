package kd.bos.algo.dataset.join;

/**
 * Chooses whose unmatched rows a non-inner merge join keeps.
 */
public enum NotInnerType {
	
	Outter, //keep unmatched outter rows
	
	Inner,  //keep unmatched inner rows
	
	Both;   //keep unmatched rows of both sides

}
