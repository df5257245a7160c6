/*
 * Checks whether an integer key appears in a list, either the ACL list fetched once and cached in
 * a static field, or an array the caller passes in.
 */
package town.dataserver.tools;

import town.dataserver.config.ACL;

public class AclKeyChecker
{
	private static int[] ACLKeyList = null;
	
	public static boolean isAllowed(int keyValue, byte keyType)
	{
		// The list is loaded on the first call only, so the keyType of every later call is
		// ignored.
		if(ACLKeyList == null)
			ACLKeyList = new ACL().getACL(keyType);
		int l = ACLKeyList.length;
		boolean found = false;
		for(int i=0; i< l; i++)
		{
			if(keyValue == ACLKeyList[i])
			{
				found = true;
				break;
			}
	 	}
	 	
	 	return found;
	}
	
	public static boolean contains(int keyValue, int[] list)
	{
		int l = list.length;
		boolean found = false;
		for(int i=0; i< l; i++)
			if(keyValue == list[i])
			{
				found = true;
				break;
			}
		return found;
	}
}
