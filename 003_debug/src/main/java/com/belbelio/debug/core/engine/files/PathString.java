package com.belbelio.debug.core.engine.files;

import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.io.Paths;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Path string implementation that performs String-like operations on a path.
 */
public class PathString implements IPathString
{

	/**
	 * Regular expression used to check if a path is absolute or not.
	 */
	private static final String	ABSOLUTE_PREFIX	= "(/|[A-Z]:/|//).*";

	/**
	 * Internal string representation of the path
	 */
	private final String		path;

	/**
	 * Normalise the path.
	 * 
	 * See {@link #PathString(List)} for details
	 * 
	 * @param rootPath
	 */
	public PathString(String rootPath)
	{
		this(Collections.singletonList(rootPath));
	}

	/**
	 * Normalise the some path components as a path.
	 * 
	 * See {@link #PathString(List)} for details
	 * 
	 * @param components
	 */
	public PathString(String... components)
	{
		this(Arrays.asList(components));
	}

	/**
	 * Normalise the list of components as a path. The last component's value must be a pre-existing path. All other
	 * paths are assumed to be relative and are resolved relative to the last path.
	 * <p>
	 * i.e. If the last component is a relative path it will be resolved against the preceding path and so on until an
	 * absolute one is encountered.
	 * 
	 * @param components
	 *            the path components
	 * @param reverse
	 *            if the iteration over the components should start at the end
	 */
	public PathString(List<String> components, boolean reverse)
	{
		this.path = normalise(components, reverse);
	}

	/**
	 * {@link PathString#PathString(List, boolean)} with reverse=false.
	 */
	public PathString(List<String> components)
	{
		this.path = normalise(components, false);
	}

	/**
	 * Private constructor to avoid normalising already normalised data.
	 * 
	 * @param path
	 */
	private PathString(String path, boolean normalised)
	{
		if (normalised)
		{
			this.path = path;
		}
		else
		{
			this.path = normalise(Collections.singletonList(path), false);
		}
	}

	@Override
	public char charAt(int index)
	{
		return path.charAt(index);
	}

	@Override
	public int length()
	{
		return path.length();
	}

	@Override
	public CharSequence subSequence(int start, int end)
	{
		return path.subSequence(start, end);
	}

	@Override
	public int compareTo(IPathString o)
	{
		return path.compareTo(o.toString());
	}

	public boolean contains(IPathString other, boolean caseInsensitive)
	{
		if (caseInsensitive)
		{
			return this.path.toLowerCase().contains(other.toString().toLowerCase());
		}
		else
		{
			return this.path.contains(other.toString());
		}
	}

	@Override
	public boolean endsWith(IPathString other, boolean caseInsensitive)
	{
		if (caseInsensitive)
		{
			return path.toLowerCase().endsWith(other.toString().toLowerCase());
		}
		else
		{
			return path.endsWith(other.toString());
		}
	}

	@Override
	public boolean startsWithDirectory(IPathString other, boolean caseInsensitive)
	{
		if (caseInsensitive)
		{
			return path.toLowerCase().startsWith(other.toString().toLowerCase() + "/");
		}
		else
		{
			return path.startsWith(other.toString() + "/");
		}
	}

	@Override
	public List<String> getComponents()
	{
		return Paths.pathToList(path);
	}

	@Override
	public String toString()
	{
		return path;
	}

	@Override
	public boolean equals(IPathString other, boolean caseInsensitive)
	{
		if (other == null)
		{
			return false;
		}

		if (other == this)
		{
			return true;
		}

		if (caseInsensitive)
		{
			return other.toString().equalsIgnoreCase(path);
		}
		else
		{
			return other.toString().equals(path);
		}
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == null)
		{
			return false;
		}

		if (other == this)
		{
			return true;
		}

		if (other instanceof IPathString)
		{
			return equals((IPathString) other, false);
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		return path.hashCode();
	}

	@Override
	public boolean isAbsolute()
	{
		return path.matches(ABSOLUTE_PREFIX);
	}

	/**
	 * State of the normalisation process
	 */
	enum State
	{
		/**
		 * Inside a path component
		 */
		DEFAULT,
		/**
		 * Just following a path separator.
		 */
		SEEN_PATH_SEP,
		/**
		 * At the start of a component seen a dot
		 */
		SEEN_PATH_DOT,
		/**
		 * At the start of a component seen two dots
		 */
		SEEN_PATH_DOT_DOT,
		/** At the start of the string */
		START,
		/** At the start of the string seen a path sep */
		START_SEEN_PATH_SEP,
		/**
		 * Allows components to be empty, however ensures a relative component does not end up as leading unless
		 * preceded by a absolute one.
		 */
		EMPTY,
	};

	/**
	 * Normalise a list of path components into path.
	 * 
	 * The normalisation process supports the following and applies them in this order.
	 * <ol>
	 * <li>Only forward or backward slashes are used as a path separator, however double slashes are preserved in the
	 * UNC root.
	 * <li>The following path sequences are removed:
	 * <ul>
	 * <li>/. from the beginning of a path.
	 * <li>/./ from the middle of a path.
	 * <li>/.. from the beginning of a path.
	 * <li>/../ from the middle of a path.
	 * </ul>
	 * <li>Unnecessary slashes are removed.
	 * </ol>
	 * 
	 * @param components
	 *            the components of the path.
	 * @param reverse
	 *            if the iteration should occur from the end of the list.
	 * @return a normalised path
	 */
	private String normalise(List<String> components, boolean reverse)
	{
		/**
		 * Builds up the normalised path. Requires maintaining the root position within the array.
		 */
		PathBuilder normalised = new PathBuilder(calculateMaxLength(components));

		/**
		 * Iterate the components looking for the start of the path.
		 */
		Iterator<String> iterator = reverse ? new ReverseIterator<String>(components) : components.iterator();

		/**
		 * State of the normalisation process
		 */
		State state = State.EMPTY;

		/**
		 * Flag denotes that a root of the Windows style (i.e. begins C:\ or C:/) has been seen. These roots override
		 * anything that has been previously normalised.
		 */
		boolean windowsRoot = false;

		while (iterator.hasNext())
		{
			CharSequence component = iterator.next();

			int offset = 0;

			/**
			 * Don't care about empty components
			 */
			if (component.length() == 0)
			{
				continue;
			}

			/*
			 * Alter behaviour based on what we've seen before, an empty component in an existing path forces a leading
			 * slash to be added.
			 */
			switch (state)
			{
			case SEEN_PATH_SEP:
			case START_SEEN_PATH_SEP:
				state = State.START_SEEN_PATH_SEP;
				break;
			case EMPTY:
				break;
			default:
				state = State.START;
				break;
			}

			/*
			 * Are we a Window-style root (i.e. [a-zA-Z]:[\/])?
			 */
			char firstCharacter = component.charAt(offset);

			if ((firstCharacter >= 'a' && firstCharacter <= 'z') || (firstCharacter >= 'A' && firstCharacter <= 'Z'))
			{
				offset++;

				if (offset < component.length() && component.charAt(offset) == ':')
				{
					offset++;

					if (offset < component.length() && (component.charAt(offset) == '\\' || component.charAt(offset) == '/'))
					{
						offset++;
						/*
						 * We're a Windows style root, clear the existing path, upper case the drive leader, and
						 * terminate pre-path with a forward slash.
						 */
						windowsRoot = true;
						normalised.clear();
						normalised.append(Character.toUpperCase(firstCharacter));
						normalised.append(':');
						normalised.append('/');
						normalised.root();
						state = State.SEEN_PATH_SEP;
					}
					else
					{
						/*
						 * We're a Windows drive leader C: but not C:\ or C:/. Append directly so .. and .
						 * actions are still in effect. We don't consider that a component separator has occurred.
						 */
						if (state == State.START)
						{
							normalised.append('/');
						}
						normalised.append(firstCharacter);
						normalised.append(':');
						state = State.DEFAULT;
					}
				}
				else
				{
					/*
					 * Normal beginning of a component.
					 */
					if (state == State.START)
					{
						normalised.append('/');
					}

					normalised.append(firstCharacter);

					state = State.DEFAULT;
				}
			}
			else if (firstCharacter == '/' || firstCharacter == '\\')
			{
				offset++;
				/*
				 * We're a Unix style root or UNC (i.e. starts with //hostname)
				 */

				/*
				 * Clear the existing path, since only a Windows style root can override that.
				 */
				if (!windowsRoot)
				{
					normalised.clear();
				}

				if (!windowsRoot || state != State.START_SEEN_PATH_SEP)
				{
					normalised.append('/');
				}

				/*
				 * Seen a path sep even if not appropriate, since it's possible it might be.
				 */
				state = State.SEEN_PATH_SEP;

				/*
				 * Are we a UNC path, i.e. //hostname? If so, this is still considered to be a root, and
				 * path resolution should be stopped at this point.
				 */
				if (offset < component.length() && (component.charAt(offset) == '\\' || component.charAt(offset) == '/'))
				{
					offset++; // skip second /
					/*
					 * It is a UNC, i.e. //hostname_with-optional-dots/volume, the hostname
					 */
					normalised.append('/');
					windowsRoot = true;
					/*
					 * Skip any path seps to the start of the host or the start of the string
					 */
					while (offset < component.length() && (component.charAt(offset) == '\\' || component.charAt(offset) == '/'))
					{
						offset++;
					}
					/*
					 * Copy the hostname
					 */
					while (offset < component.length() && component.charAt(offset) != '\\' && component.charAt(offset) != '/')
					{
						normalised.append(component.charAt(offset++));
						state = State.DEFAULT;
					}
					/*
					 * Found a path sep, skip on beyond.
					 */
					if (offset < component.length())
					{
						offset++;
						normalised.append('/');
						state = State.SEEN_PATH_SEP;
					}
				}

				/*
				 * Touch the path to create the root
				 */
				normalised.root();
			}

			/**
			 * Now process the actual component.
			 */
			while (offset < component.length())
			{

				char cc = component.charAt(offset++);

				/*
				 * Determine if we should be skipping or action this component
				 */
				switch (cc)
				{
				case '.':
					switch (state)
					{
					case START_SEEN_PATH_SEP:
					case SEEN_PATH_SEP:
					case EMPTY:
						state = State.SEEN_PATH_DOT;
						break;
					case SEEN_PATH_DOT:
						state = State.SEEN_PATH_DOT_DOT;
						break;
					case START:
						normalised.append('/');
						state = State.SEEN_PATH_DOT;
						break;
					default:
						state = State.DEFAULT;
						break;
					}
					break;
				case '/':
				case '\\':
					cc = '/';
					switch (state)
					{
					case START:
					case DEFAULT:
						state = State.SEEN_PATH_SEP;
						break;
					/*
					 * /.. = /, .. is pre-root
					 */
					case SEEN_PATH_DOT_DOT:
						normalised.removeComponents(2);
						state = State.SEEN_PATH_SEP;
						continue;
						/*
						 * /. = /
						 */
					case SEEN_PATH_DOT:
						normalised.removeComponents(1);
						state = State.SEEN_PATH_SEP;
						continue;
						/*
						 * Multiple slashes after an absolute path start, ignore.
						 */
					case START_SEEN_PATH_SEP:
					case SEEN_PATH_SEP:
						state = State.SEEN_PATH_SEP;
						continue;
					case EMPTY:
						break;
					}
					break;
				default:
					/* Unexpected character, we're not a path separator, unless the first character was */
					if (state == State.START)
					{
						normalised.append('/');
					}
					state = State.DEFAULT;
					break;
				}

				/*
				 * Write the character; skipped separators do not reach this point.
				 */
				normalised.append(cc);
			}

			/*
			 * Handle actions continued onto the next token, if applicable.
			 */
			switch (state)
			{
			case SEEN_PATH_DOT_DOT:
				normalised.removeComponents(2);
				state = State.SEEN_PATH_SEP;
				break;

			case SEEN_PATH_DOT:
				normalised.removeComponents(1);
				state = State.SEEN_PATH_SEP;
				break;
			default:
				break;
			}
		}

		String path = normalised.build();

		/* We didn't actually change much, so don't put anything new on the heap */
		if (components.size() == 1 && path.equals(components.get(0)))
		{
			path = components.get(0);
		}

		return path;
	}

	/**
	 * Calculate the maximum possible length of some strings if there were no normalisation actions. This is the size of
	 * the strings plus the number of associated path seps.
	 * 
	 * @return the maximum possible length
	 */
	private int calculateMaxLength(List<? extends CharSequence> components)
	{
		int max = components.size();
		for (CharSequence component : components)
		{
			max += component.length();
		}

		return max;
	}

	/**
	 * Optimised means of building a path from components. Path separators are only added if they are definitely
	 * required. Tracks the root of the path, which doesn't ever go away.
	 */
	private static class PathBuilder
	{
		private final char[]	buffer;
		private int				index;
		private int				root	= -1;

		PathBuilder(int max)
		{
			this.buffer = new char[max];
		}

		/**
		 * Append a character
		 * 
		 * @param character
		 */
		public void append(char character)
		{
			this.buffer[index++] = character;
		}

		/**
		 * Denotes the start of an absolute path.
		 */
		public void root()
		{
			this.root = index;
		}

		/**
		 * Reset index to the beginning of the buffer, indicate no root is present.
		 */
		public void clear()
		{
			this.index = 0;
			this.root = -1;
		}

		/**
		 * Remove the specified number of components from the end of buffer.
		 * 
		 * @param number
		 *            number of components to remove
		 */
		public void removeComponents(int number)
		{
			while (number > 0 && (index != 0 && index >= root))
			{
				--this.index;
				if (buffer[index] == '/')
				{
					number--;
				}
			}
			/*
			 * Only add a / if there was a path before, or in the root (e.g. /root_a/root_b).
			 */
			if (root > 0 || index > 0)
			{
				this.index++;
			}
		}

		/**
		 * Returns a String representation, minus any trailing slash.
		 * 
		 * @return the built path
		 */
		public String build()
		{
			if (index == 0)
			{
				return "";
			}

			/* Trim any trailing slash off, but not the root's own */
			if (this.buffer[this.index - 1] == '/' && this.index > this.root)
			{
				this.index--;
			}

			return new String(this.buffer, 0, this.index);
		}
	}

	/**
	 * Iterator that reverses the order of the iteration. The list <b>must</b> implement {@link List#get(int)}, since
	 * that is how the values are referenced.
	 * 
	 * @param <T>
	 *            the element type
	 */
	private static class ReverseIterator<T> implements Iterator<T>
	{
		private final List<T>	list;
		private int				cursor;
		private int				maxPos;

		private ReverseIterator(List<T> list)
		{
			this.list = list;
			this.maxPos = list.size() - 1;
			this.cursor = this.maxPos;
		}

		@Override
		public boolean hasNext()
		{
			return this.cursor >= 0 ? true : false;
		}

		@Override
		public T next()
		{
			return this.list.get(this.cursor--);
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public int getComponentCount()
	{
		int segmentsSeen = 1;

		for (int i = advanceComponent(0) /* skip past start */; i < path.length(); i = advanceComponent(i))
		{
			segmentsSeen++;
		}

		return segmentsSeen;
	}

	@Override
	public IPathString subPath(int start, int end)
	{
		int startIndex = 0;
		int endIndex = 0;

		for (int i = 0, j = 0; i < end; i++)
		{
			if (i == start)
			{
				startIndex = j;
			}
			j = advanceComponent(j);
			endIndex = j;
		}

		if (endIndex != path.length())
		{
			endIndex--;
		}

		return new PathString(path.substring(startIndex, endIndex), true);
	}

	/**
	 * Advance the specified index past the end of the next component.
	 * 
	 * @param n
	 *            the index at the start of the next component.
	 * @return the index just past the end of the component.
	 */
	private int advanceComponent(int n)
	{
		/*
		 * Special handling of an absolute path
		 */
		if (n == 0 && path.length() >= 2)
		{
			char firstCharacter = path.charAt(0);
			char secondCharacter = path.charAt(1);
			char thirdCharacter = path.length() > 2 ? path.charAt(2) : '\0';

			if (
			/* C:/ */
			((firstCharacter >= 'a' && firstCharacter <= 'z') || (firstCharacter >= 'A' && firstCharacter <= 'Z')) && secondCharacter == ':' && thirdCharacter == '/')
			{
				return 3;
			}
			else if (/* //hostname_with-optional-dots/volume */
			firstCharacter == '/' && secondCharacter == '/')
			{
				int i = 2;
				while (i < path.length())
				{
					if (path.charAt(i) == '/')
					{
						++i;
						return i;
					}
					++i;
				}

				if (i == path.length())
				{
					return i;
				}
			}
			else if (firstCharacter == '/')
			{
				++n;
			}
		}

		for (int i = n; i < path.length(); i++)
		{
			char c = path.charAt(i);
			if (c == '/')
			{
				++i;
				return i;
			}
		}

		return path.length();
	}

	@Override
	public IPathString getReRootedPathString(IPathString prefix, int componentsToStrip)
	{
		StringBuilder sb = new StringBuilder(prefix);

		int absolutePathStart = 0;

		if (componentsToStrip > 0)
		{
			for (int i = 0; i < componentsToStrip; ++i)
			{
				absolutePathStart = this.advanceComponent(absolutePathStart);
			}
		}

		if (prefix.length() > 0 && prefix.charAt(prefix.length() - 1) != '/' && absolutePathStart < this.length() && this.charAt(absolutePathStart) != '/')
		{
			sb.append('/');
		}

		sb.append(this.subSequence(absolutePathStart, this.length()));

		return new PathString(sb.toString(), true);
	}
}
