/*
 * Loads a descriptor file, opens the dump with it under the no-license ACL, and prints every
 * decoded event as a == name line followed by its text.
 */
package town.dataserver.example;

import java.io.File;
import java.util.LinkedList;

import town.dataserver.blobdecoder.Blob;
import town.dataserver.blobdecoder.Event;
import town.dataserver.blobdecoder.descriptor.Descriptor;
import town.dataserver.config.ACL;

/**
 * Example: decodes a dump with a descriptor file and prints each event's name and text.
 * Usage: PrintDump descriptor-file dump-file
 */
public class PrintDump
{
	public static void main(String[] args)
	{
		if (args.length != 2)
		{
			System.out.println("Usage: PrintDump <descriptor file> <dump file>");
			return;
		}
		Descriptor descriptor = new Descriptor(new File(args[0]));
		// A descriptor that fails to load ends the run without a message.
		if (!descriptor.isLoaded())
			return;
		Blob blob = new Blob(args[1], descriptor, new ACL().getACL(ACL.NO_LICENSE), false);
		// Any non-zero result of open counts as failure.
		if (blob.open() != 0)
		{
			System.out.println(args[1] + " could not be decoded.");
			return;
		}
		LinkedList events = blob.getEventList();
		for (int i = 0; i < events.size(); i++)
		{
			Event event = (Event) events.get(i);
			System.out.println("== " + event.getEventName());
			System.out.println(event.getEventData(new LinkedList()));
		}
	}
}
