package town.dataserver.blobdecoder.descriptor;

/**
 * BVBC: a break condition, a record header, u8 action (0 none, 1 resume at the rule's
 * resume offset, 2 stop the event) and its rule.
 */
public class BreakCondition
{
	private DescriptorElementHeader header;
	private int action;
	private BreakConditionRule rule;

	public BreakCondition(byte[] buffer)
	{
		header = new DescriptorElementHeader(buffer);
		// The action byte follows the header directly. It is read signed, so values over 127 come
		// out negative.
		action = buffer[header.getSize()];
		// The rule starts after the action byte and reads its string by the header's format
		// version.
		rule = new BreakConditionRule(buffer, header.getSize() + 1, header.formatVersion);
	}

	public int getEntryTag()
	{
		return header.getEntryTag();
	}

	public int getAction()
	{
		return action;
	}

	public int getType()
	{
		return rule.getType();
	}

	public BreakConditionRule getRule()
	{
		return rule;
	}
}
