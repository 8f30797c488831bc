package com.belbelio.debug.os.linuxkernel.version;

import com.belbelio.debug.core.interfaces.target.abstraction.IOSVersion;

/**
 * The fields of the kernel's utsname structure, as read by LinuxKernelVersionControl.
 */
public class LinuxVersion implements IOSVersion
{
	private String release;
	private String sysName;
	private String nodeName;
	private String version;
	private String machine;
	private String domainName;

	/**
	 * Shown in the form of "uname -a": system name, node name, release, version and machine.
	 */
	@Override
	public String getDisplayVersion()
	{
		StringBuilder display = new StringBuilder();
		for (String field : new String[] { sysName, nodeName, release, version, machine })
		{
			if (field != null && !field.isEmpty())
			{
				if (display.length() > 0)
				{
					display.append(' ');
				}
				display.append(field);
			}
		}
		return display.toString();
	}

	public String getRelease()
	{
		return release;
	}

	public void setRelease(String release)
	{
		this.release = release;
	}

	public void setSysName(String sysName)
	{
		this.sysName = sysName;
	}

	public void setNodeName(String nodeName)
	{
		this.nodeName = nodeName;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public void setMachine(String machine)
	{
		this.machine = machine;
	}

	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}
}
