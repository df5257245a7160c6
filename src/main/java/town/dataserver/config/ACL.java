/*
 * Maps a license type byte to an array of integers built for that type. Each call builds a new
 * array, so callers may change it freely.
 */
package town.dataserver.config;

/**
 *  the list of access control list
 */
public class ACL 
{
	public static final byte NO_LICENSE         = (byte)-1;
	public static final byte LIC_OEM_OPEN       = (byte)0;
	public static final byte LIC_OEM_HP         = (byte)1;
	public static final byte LIC_DFT4LTO_OEM    = (byte)2;
	public static final byte LIC_DFT4LTO_CV     = (byte)3;
	public static final byte LIC_DEVELOPER      = (byte)111;
		
	/**
	 * Any byte not matched, including NO_LICENSE, gets the 20-entry default array.
	 */
	public int[] getACL(byte licenseType) 
	{
	    int[] acl;

	    switch (licenseType) 
	    {
			case LIC_OEM_OPEN:
				acl = getOemOpenACL();
			    break;

			case LIC_OEM_HP:
				acl = getOemHpACL();
			    break;

			case LIC_DFT4LTO_OEM:
				acl = getDft4LtoOemACL();
			    break;

			case LIC_DFT4LTO_CV:
				acl = getDft4LtoCvACL();
			    break;

			case LIC_DEVELOPER:
				acl = getDeveloperACL();
			    break;

			case NO_LICENSE:
			default:
				acl = getDefaultACL();
			    break;
	    }

	    return acl;
	}

	private int[] getDft4LtoCvACL() 
	{
	    // The array holds 0 to 59, then 104, 34 and 0, for 63 entries in total.
	    int [] acl = new int[63];
	    
	    for (int i = 0; i < 60; i++) acl[i] = i;
	        
	    acl[60] = 104;
	    acl[61] = 34;
	    acl[62] =  0;

	    return acl;
	}


	private int[] getDft4LtoOemACL() 
	{
	    int [] acl = new int[40];

	    for (int i = 0; i < 40; i++) acl[i] = i;

	    return acl;
	}


	private int[] getDefaultACL() 
	{
	    int [] acl = new int[20];

	    for (int i = 0; i < 20; i++) acl[i] = i;

	    return acl;
	}


	private int[] getOemHpACL() 
	{
	    int [] acl = new int[41];

	    for (int i = 0; i < 41; i++) acl[i] = i;

	    return acl;
	}

	private int[] getOemOpenACL() 
	{
	    int [] acl = new int[30];

	    for (int i = 0; i < 30; i++) acl[i] = i;

	    return acl;
	}


	private int[] getDeveloperACL() 
	{
	    // Slots 0 to 254 hold 1 to 255, and the last slot holds 0, so all values from 0 to 255
	    // appear once.
	    int [] acl = new int[256];

	    for (int i = 0; i < 255; i++) acl[i] = i + 1;

	    acl[255] = 0;

	    return acl;
	}
}
