/*
 * Bit masks for video display controller status values, split into two groups. The groups reuse
 * the same bit positions, so a mask is meaningful only when tested against the value of its own
 * group.
 */
package britera;

public class VDC_Status {
	public static final int VDC_CR		=	0x01;		/*<stat_CR>*/
	public static final int VDC_OR		=	0x02;		/*<stat_OR>*/
	public static final int VDC_RR		=	0x04;		/*<stat_RR>*/
	public static final int VDC_DS		=	0x08;		/*<stat_DS>*/
	public static final int VDC_DV		=	0x10;		/*<stat_DV>*/
	public static final int VDC_VD		=	0x20;		/*<stat_VD|stat_InVBlank>*/
	public static final int VDC_BSY		=	0x40;		/*<stat_BSY>*/


	/**
	 * Same bits as the first group, with different meanings. For example, 0x20 is both VDC_VD and
	 * VDC_InVBlank.
	 */
	public static final int VDC_SpHit	=	0x01;		/*<stat_SpHit>*/
	public static final int VDC_Over	=	0x02;		/*<stat_Over>*/
	public static final int VDC_RasHit	=	0x04;		/*<stat_RasHit>*/
	public static final int VDC_InVBlank=	0x20;		/*<stat_InVBlank>*/
	/**
	 * In this group, 0x10 and 0x08 appear in the reverse order from the first group.
	 */
	public static final int VDC_DMAfinish= 	0x10;		/*<stat_DMAfinish>*/
	public static final int VDC_SATBfinish=	0x08;		/*<stat_SATBfinish>*/
}
