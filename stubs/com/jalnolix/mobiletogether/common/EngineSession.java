/*
 * Parses a solution's XML and numbers every element by its 1-based place in document order, so
 * each control gets the id index*1000+instance and elementOf reverses idOf (element 3, instance 2
 * gives 3002); repeated rows use instances from 1, a repeat's append placeholder 999, a list's
 * scroll area 998 and its loading edge 999. showPage keeps the current page on the stack,
 * buildPage rebuilds the items and tables of every tab, and the page's load actions run at once.
 * Actions wait in the pending deque in document order, and continueActions runs them until one
 * needs the app. It then returns {action, argument, changed ids...} and leaves the rest for a
 * later call. set and compute gather, through dependents, the controls that show the changed
 * value, while device actions record their expanded attributes for lastParam. saveState writes
 * key=value lines with the solution, values and files in Base64, and restoreState reads them back
 * and rebuilds the page.
 */
package com.jalnolix.mobiletogether.common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import static com.jalnolix.mobiletogether.common.MobileTogetherWorkingActivity.*;

/**
 * Stand-in for the native engine (part of the engine stand-in, see Engine): one running solution.
 * It reads the solution XML (stubs/server/files), keeps its values, builds the controls of the
 * current page, lays out tables, runs the actions of buttons and events and answers with the
 * result arrays the working activity reads (MobileTogetherWorkingActivity.k_nResult*).
 */
class EngineSession
{
	/** a control or structure of the current page, as the app sees it through its id */
	static class Item
	{
		long id;
		int kind;
		Element el;
		Map<String, String> scope;
		Item parent;
		final List<Item> children = new ArrayList<Item>();
	}

	/** a row of a table: its cells, the repeating row group it belongs to, and whether it is loaded into a scroll area */
	static class Row
	{
		final List<Item> cells = new ArrayList<Item>();
		Item group;
		boolean appendPlaceholder;
		Item area;
	}

	/** a table's rows and, for rows loaded on demand, its scroll area */
	static class Table
	{
		final List<Row> rows = new ArrayList<Row>();
		Item area;
		Item edge;
		int viewportDp;
		int loaded;
		int total;
		int chunk;
	}

	/** a pending action with the values it sees */
	static class Action
	{
		final Element el;
		final Map<String, String> scope;

		Action(Element el, Map<String, String> scope)
		{
			this.el = el;
			this.scope = scope;
		}
	}

	/** where the solution was before a next page or sub page */
	static class PageState
	{
		Element page;
		int tab;
		boolean subpage;
	}

	final long key;
	String serverName;
	String designPath;
	String serverBase;
	String loginLabel;
	String password;
	float density = 1f;
	String solutionXml;
	Document solution;
	final List<Element> elements = new ArrayList<Element>();
	final Map<Element, Integer> indexOf = new HashMap<Element, Integer>();
	final Map<String, String> values = new LinkedHashMap<String, String>();
	final Map<String, List<Map<String, String>>> groups = new LinkedHashMap<String, List<Map<String, String>>>();
	final List<Element> pages = new ArrayList<Element>();
	Element page;
	int tab = 0;
	final Deque<PageState> stack = new ArrayDeque<PageState>();
	final Map<Long, Item> items = new LinkedHashMap<Long, Item>();
	final Map<Long, Table> tables = new HashMap<Long, Table>();
	Item pageItem;
	final Deque<Action> pending = new ArrayDeque<Action>();
	final Map<String, List<Action>> messageBranches = new HashMap<String, List<Action>>();
	Element messageBox;
	Map<String, String> messageScope;
	int lastErrorId = 0;
	String lastErrorString = "";
	String lastSetValueError = "";
	/** parameters of the last device action, by name */
	final Map<String, String> last = new HashMap<String, String>();
	final Map<Long, Long> instanceInfo = new HashMap<Long, Long>();
	final Map<String, String> external = new HashMap<String, String>();
	String runningStateInfo = "";
	final Map<String, String> pushParameters = new HashMap<String, String>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	long nextPageTarget = 0;
	long[] onLoadResult = null;

	EngineSession(long key)
	{
		this.key = key;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// the solution

	/** reads the solution and starts at its first page */
	void load(String xml) throws Exception
	{
		solutionXml = xml;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		solution = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		elements.clear();
		indexOf.clear();
		pages.clear();
		index(solution.getDocumentElement());
		for (Element child : children(solution.getDocumentElement()))
		{
			if (child.getTagName().equals("page"))
				pages.add(child);
			else if (child.getTagName().equals("data"))
				readData(child);
		}
	}

	private void index(Element el)
	{
		elements.add(el);
		indexOf.put(el, elements.size());
		for (Element child : children(el))
			index(child);
	}

	private void readData(Element data)
	{
		for (Element child : children(data))
		{
			if (child.getTagName().equals("value") && !values.containsKey(child.getAttribute("name")))
				values.put(child.getAttribute("name"), child.getTextContent());
			else if (child.getTagName().equals("group") && !groups.containsKey(child.getAttribute("name")))
			{
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				for (Element item : children(child))
				{
					Map<String, String> row = new LinkedHashMap<String, String>();
					for (int i = 0; i < item.getAttributes().getLength(); ++i)
						row.put(item.getAttributes().item(i).getNodeName(), item.getAttributes().item(i).getNodeValue());
					list.add(row);
				}
				groups.put(child.getAttribute("name"), list);
			}
		}
	}

	static List<Element> children(Element el)
	{
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = el.getChildNodes();
		for (int i = 0; i < nodes.getLength(); ++i)
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
				result.add((Element)nodes.item(i));
		return result;
	}

	static Element child(Element el, String tag)
	{
		for (Element child : children(el))
			if (child.getTagName().equals(tag))
				return child;
		return null;
	}

	Element pageById(String id)
	{
		for (Element p : pages)
			if (p.getAttribute("id").equals(id))
				return p;
		Element el = elementById(id);
		return el != null && el.getTagName().equals("page") ? el : null;
	}

	Element elementById(String id)
	{
		for (Element el : elements)
			if (el.getAttribute("id").equals(id))
				return el;
		return null;
	}

	long idOf(Element el, int instance)
	{
		return indexOf.get(el) * 1000L + instance;
	}

	Element elementOf(long id)
	{
		int index = (int)(id / 1000);
		return index >= 1 && index <= elements.size() ? elements.get(index - 1) : null;
	}

	/** the tabs of the current page, or the page itself */
	List<Element> mainPages()
	{
		List<Element> tabs = new ArrayList<Element>();
		if (page != null)
			for (Element child : children(page))
				if (child.getTagName().equals("tab"))
					tabs.add(child);
		if (tabs.isEmpty() && page != null)
			tabs.add(page);
		return tabs;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// values

	String value(Map<String, String> scope, String name)
	{
		if (scope != null && scope.containsKey(name))
			return scope.get(name);
		String v = values.get(name);
		return v != null ? v : "";
	}

	void setValue(Map<String, String> scope, String name, String value)
	{
		if (scope != null && scope != values && scope.containsKey(name))
			scope.put(name, value);
		else
			values.put(name, value);
	}

	/** replaces {name} by the value of name */
	String expand(String text, Map<String, String> scope)
	{
		if (text == null)
			return "";
		StringBuilder result = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int open = text.indexOf('{', pos);
			int close = open < 0 ? -1 : text.indexOf('}', open);
			if (close < 0)
			{
				result.append(text.substring(pos));
				return result.toString();
			}
			result.append(text, pos, open).append(value(scope, text.substring(open + 1, close)));
			pos = close + 1;
		}
	}

	/** a condition attribute names a value that counts as true when it is filled and not "false" */
	boolean isTrue(Map<String, String> scope, String name)
	{
		if (name == null || name.isEmpty())
			return true;
		boolean negate = name.startsWith("!");
		String v = value(scope, negate ? name.substring(1) : name);
		boolean result = !v.isEmpty() && !v.equals("false") && !v.equals("0");
		return negate != result;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// the controls of the current page

	static int kindOf(String tag)
	{
		switch (tag)
		{
			case "label": return k_nKindLabel;
			case "edit": return k_nKindEdit;
			case "table": return k_nKindTable;
			case "button": return k_nKindButton;
			case "combo": return k_nKindCombo;
			case "multicombo": return k_nKindMultiCombo;
			case "check": return k_nKindCheckBox;
			case "radio": return k_nKindRadioButton;
			case "switch": return k_nKindSwitch;
			case "date": return k_nKindDate;
			case "time": return k_nKindTime;
			case "slider": return k_nKindSlider;
			case "image": return k_nKindImage;
			case "chart": return k_nKindChart;
			case "richtext": return k_nKindRichText;
			case "hline": return k_nKindHorizontalLine;
			case "vline": return k_nKindVerticalLine;
			case "video": return k_nKindVideo;
			default: return -1;
		}
	}

	private Item item(Element el, int instance, int kind, Item parent, Map<String, String> scope)
	{
		Item item = new Item();
		item.id = idOf(el, instance);
		item.kind = kind;
		item.el = el;
		item.parent = parent;
		item.scope = scope;
		items.put(item.id, item);
		if (parent != null)
			parent.children.add(item);
		return item;
	}

	/** builds the controls of all tabs of the current page; the focused tab is the page the app shows */
	void buildPage()
	{
		items.clear();
		tables.clear();
		List<Element> tabs = mainPages();
		Element focused = tabs.get(Math.max(0, Math.min(tab, tabs.size() - 1)));
		for (Element tabEl : tabs)
		{
			Item tabItem = item(tabEl, 0, k_nKindPage, null, values);
			if (tabEl == focused)
				pageItem = tabItem;
			for (Element child : children(tabEl))
				buildControl(child, tabItem, values, 0);
		}
	}

	private void buildControl(Element el, Item parent, Map<String, String> scope, int instance)
	{
		int kind = kindOf(el.getTagName());
		if (kind < 0)
			return;
		Item control = item(el, instance, kind, parent, scope);
		if (kind == k_nKindTable)
			buildTable(control);
	}

	private void buildTable(Item tableItem)
	{
		Table table = new Table();
		tables.put(tableItem.id, table);
		for (Element part : children(tableItem.el))
		{
			if (part.getTagName().equals("row"))
				table.rows.add(buildRow(part, tableItem, values, 0, null));
			else if (part.getTagName().equals("repeat"))
			{
				List<Map<String, String>> group = group(part.getAttribute("group"));
				Element rowEl = child(part, "row");
				for (int i = 0; i < group.size() && rowEl != null; ++i)
				{
					Item rowGroup = item(rowEl, i + 1, k_nKindRowGroup, tableItem, group.get(i));
					table.rows.add(buildRow(rowEl, rowGroup, group.get(i), i + 1, rowGroup));
				}
				Row placeholder = new Row();
				placeholder.group = item(part, 999, k_nKindRowGroup, tableItem, values);
				placeholder.appendPlaceholder = true;
				table.rows.add(placeholder);
			}
			else if (part.getTagName().equals("list"))
			{
				List<Map<String, String>> group = group(part.getAttribute("group"));
				table.area = item(part, 998, k_nKindScrollArea, tableItem, values);
				table.edge = item(part, 999, 0, table.area, values);
				table.viewportDp = intAttr(part, "height", 200);
				table.chunk = intAttr(part, "chunk", 10);
				table.total = group.size();
				Element rowEl = child(part, "row");
				int loaded = Integer.parseInt(external.getOrDefault(part.getAttribute("group") + ".loaded", "0"));
				table.loaded = 0;
				while (table.loaded < Math.min(Math.max(loaded, table.chunk), table.total) && rowEl != null)
				{
					Row row = buildRow(rowEl, table.area, group.get(table.loaded), table.loaded + 1, null);
					row.area = table.area;
					table.rows.add(row);
					table.loaded++;
				}
			}
		}
	}

	private Row buildRow(Element rowEl, Item parent, Map<String, String> scope, int instance, Item group)
	{
		Row row = new Row();
		row.group = group;
		for (Element cell : children(rowEl))
		{
			int kind = kindOf(cell.getTagName());
			if (kind < 0 || kind == k_nKindTable)
				continue;
			row.cells.add(item(cell, instance, kind, parent, scope));
		}
		return row;
	}

	List<Map<String, String>> group(String name)
	{
		List<Map<String, String>> group = groups.get(name);
		if (group == null)
		{
			group = new ArrayList<Map<String, String>>();
			groups.put(name, group);
		}
		return group;
	}

	static int intAttr(Element el, String name, int fallback)
	{
		try
		{
			return el.hasAttribute(name) ? Integer.parseInt(el.getAttribute(name)) : fallback;
		}
		catch (NumberFormatException e)
		{
			return fallback;
		}
	}

	/** the nearest item of the kind, itself included */
	long ancestorOfKind(long id, int kind)
	{
		Item item = items.get(id);
		while (item != null && item.kind != kind)
			item = item.parent;
		return item != null ? item.id : 0;
	}

	/** the ids of the page's controls that show the value name */
	Set<Long> dependents(String name, long except)
	{
		Set<Long> result = new LinkedHashSet<Long>();
		String ref = "{" + name + "}";
		for (Item item : items.values())
		{
			if (item.id == except || item.kind <= 0 || item.kind == k_nKindTable || item.kind == k_nKindRowGroup || item.kind == k_nKindScrollArea)
				continue;
			Element el = item.el;
			boolean depends = name.equals(el.getAttribute("name")) || name.equals(el.getAttribute("value"))
					|| el.getAttribute("visible-if").replace("!", "").equals(name) || el.getAttribute("enabled-if").replace("!", "").equals(name)
					|| (children(el).isEmpty() && el.getTextContent().contains(ref));
			for (int i = 0; i < el.getAttributes().getLength() && !depends; ++i)
				depends = el.getAttributes().item(i).getNodeValue().contains(ref);
			if (depends)
				result.add(item.id);
		}
		return result;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// what the app reads of a control

	String text(Item item)
	{
		Element el = item.el;
		switch (item.kind)
		{
			case k_nKindLabel:
				if (el.hasAttribute("value"))
					return value(item.scope, el.getAttribute("value"));
				return expand(el.getTextContent().trim(), item.scope);
			case k_nKindButton:
				return expand(el.hasAttribute("text") ? el.getAttribute("text") : "", item.scope);
			case k_nKindPage:
				return expand(el.getAttribute("title"), item.scope);
			case k_nKindCheckBox:
			case k_nKindRadioButton:
			case k_nKindSwitch:
				return expand(el.getAttribute("text"), item.scope);
			case k_nKindImage:
			case k_nKindChart:
				return expand(el.getAttribute("alt"), item.scope);
			default:
				return el.hasAttribute("name") ? value(item.scope, el.getAttribute("name")) : "";
		}
	}

	/** the value shown by a control */
	String valueText(Item item)
	{
		return text(item);
	}

	String[] items(Item item)
	{
		String list = expand(item.el.getAttribute("items"), item.scope);
		return list.isEmpty() ? new String[0] : list.split(";");
	}

	boolean bool(Item item)
	{
		String v = value(item.scope, item.el.getAttribute("name"));
		if (item.kind == k_nKindRadioButton)
			return v.equals(item.el.getAttribute("value"));
		return v.equals("true");
	}

	boolean styleBool(Item item, int prop)
	{
		Element el = item.el;
		switch (prop)
		{
			case k_nStyleVisible:
				if (item.kind == 0 && tables.containsKey(item.parent != null && item.parent.parent != null ? item.parent.parent.id : 0))
				{
					Table table = tables.get(item.parent.parent.id);
					return table.loaded < table.total;
				}
				return isTrue(item.scope, el.getAttribute("visible-if"));
			case k_nStyleBold:
				return el.getAttribute("bold").equals("1");
			case k_nStyleItalic:
				return el.getAttribute("italic").equals("1");
			case k_nStyleUnderline:
				return el.getAttribute("underline").equals("1");
			case k_nStyleAutoFit:
				return el.getAttribute("autofit").equals("1");
			case k_nStyleImageFullScreen:
				return el.getAttribute("fullscreen").equals("1");
			case k_nStyleMultiline:
				return el.getAttribute("multiline").equals("1");
		}
		return false;
	}

	/** a colour attribute #rrggbb into rgb; false when the control has none */
	boolean color(Item item, int prop, int[] rgb)
	{
		String attr = prop == k_nStyleTextColor ? "color" : prop == k_nStyleBackgroundColor ? "background" : null;
		if (attr == null || !item.el.hasAttribute(attr) || rgb == null || rgb.length < 3)
			return false;
		int color = Integer.parseInt(item.el.getAttribute(attr).substring(1), 16);
		rgb[0] = (color >> 16) & 0xff;
		rgb[1] = (color >> 8) & 0xff;
		rgb[2] = color & 0xff;
		return true;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// table layout

	long[] tableInfos(long tableId)
	{
		Table table = tables.get(tableId);
		if (table == null)
			return null;
		boolean repeats = false;
		for (Row row : table.rows)
			repeats |= row.group != null;
		List<Long> info = new ArrayList<Long>();
		info.add(table.area != null ? table.area.id : 0L);
		info.add(0L);
		info.add(table.edge != null ? table.edge.id : 0L);
		info.add(0L);
		info.add(0L);
		info.add(table.area != null ? 1L : 0L);
		List<Row> rows = new ArrayList<Row>();
		for (Row row : table.rows)
			if (!row.appendPlaceholder)
				rows.add(row);
		info.add((long)rows.size() + (table.area != null ? 1 : 0));
		boolean firstNested = true;
		for (Row row : rows)
		{
			info.add(0L);
			info.add(repeats ? 1L : 0L);
			info.add((long)row.cells.size());
			info.add(1L);
			info.add(row.area != null ? 1L : 0L);
			for (Item cell : row.cells)
			{
				info.add(row.area != null && firstNested ? -2L : 0L);
				firstNested &= row.area == null;
				info.add(cell.id);
				info.add(0L);
			}
			info.add(998L);
		}
		if (table.area != null)
		{
			// an empty last row: the table mounts its loading placeholder after it
			info.add(0L);
			info.add(repeats ? 1L : 0L);
			info.add(0L);
			info.add(0L);
			info.add(0L);
			info.add(998L);
		}
		return toArray(info);
	}

	/**
	 * Lays out a table: rows one below the other, the cells of a row side by side in equal
	 * columns, each row as high as its highest cell. Rows loaded on demand lie in the scroll
	 * area, counted from its top. The engine asks the activity for the height of wrapped labels.
	 */
	long[] tableLayout(long tableId, long width, long plusHeight, long[] cellData)
	{
		Table table = tables.get(tableId);
		Map<Long, long[]> sizes = new HashMap<Long, long[]>();
		for (int i = 0; cellData != null && i + 2 < cellData.length; i += 3)
			sizes.put(cellData[i + 2], new long[] { cellData[i], cellData[i + 1] });
		List<Long> records = new ArrayList<Long>();
		List<Long> aligned = new ArrayList<Long>();
		long y = 0;
		long areaY = 0;
		boolean areaDone = false;
		for (Row row : table.rows)
		{
			if (row.area != null)
			{
				areaY = layoutRow(row, width, 0, areaY, sizes, records, aligned, plusHeight);
				continue;
			}
			if (table.area != null && areaY > 0 && !areaDone)
			{
				y = layoutArea(table, width, y, areaY, sizes, records);
				areaDone = true;
			}
			if (row.appendPlaceholder)
			{
				add(records, row.group.id, k_nKindRowGroup, 0, y, width, y + plusHeight);
				y += plusHeight;
				continue;
			}
			y = layoutRow(row, width, y, y, sizes, records, aligned, plusHeight);
		}
		if (table.area != null && !areaDone)
			y = layoutArea(table, width, y, areaY, sizes, records);
		add(records, tableId, k_nKindTable, 0, 0, width, y);
		List<Long> result = new ArrayList<Long>();
		result.add((long)records.size() + 1);
		result.addAll(records);
		result.add(999L);
		result.add(0L);
		result.add(999L);
		result.add((long)aligned.size());
		result.addAll(aligned);
		result.add(999L);
		result.add(0L);
		result.add(999L);
		return toArray(result);
	}

	/** returns the bottom of the row */
	private long layoutRow(Row row, long width, long x, long y, Map<Long, long[]> sizes, List<Long> records, List<Long> aligned, long plusHeight)
	{
		int columns = Math.max(1, row.cells.size());
		long columnWidth = width / columns;
		long height = row.group != null ? plusHeight : 0;
		for (Item cell : row.cells)
		{
			long[] size = sizes.get(cell.id);
			long cellHeight = size != null ? size[1] : 0;
			if (size != null && size[0] > columnWidth && cell.kind == k_nKindLabel && styleBool(cell, k_nStyleMultiline))
			{
				long[] rowData = { cell.id, columnWidth, 0, 0 };
				if (MobileTogetherActivity.GetSizeForConstrainedWidth(rowData))
					cellHeight = rowData[3];
			}
			height = Math.max(height, cellHeight);
		}
		for (int i = 0; i < row.cells.size(); ++i)
		{
			Item cell = row.cells.get(i);
			add(records, cell.id, cell.kind, i * columnWidth, y, (i + 1) * columnWidth, y + height);
			if (cell.kind == k_nKindLabel)
				aligned.add(cell.id);
		}
		if (row.group != null)
			add(records, row.group.id, k_nKindRowGroup, 0, y, width, y + height);
		return y + height;
	}

	private long layoutArea(Table table, long width, long y, long contentHeight, Map<Long, long[]> sizes, List<Long> records)
	{
		if (table.loaded < table.total)
		{
			long[] size = sizes.get(table.edge.id);
			long edgeHeight = size != null ? size[1] : 0;
			add(records, table.edge.id, 0, 0, contentHeight, width, contentHeight + edgeHeight);
			contentHeight += edgeHeight;
		}
		long viewport = Math.round(table.viewportDp * density);
		records.add(table.area.id);
		records.add((long)k_nKindScrollArea);
		records.add(0L);
		records.add(0L);
		records.add(0L);
		records.add(width);
		records.add(contentHeight);
		records.add(2L);
		records.add(0L);
		records.add(y);
		records.add(width);
		records.add(y + viewport);
		return y + viewport;
	}

	private static void add(List<Long> records, long id, int kind, long left, long top, long right, long bottom)
	{
		records.add(id);
		records.add((long)kind);
		records.add(0L);
		records.add(left);
		records.add(top);
		records.add(right);
		records.add(bottom);
		records.add(-1L);
	}

	static long[] toArray(java.util.Collection<Long> list)
	{
		long[] result = new long[list.size()];
		int i = 0;
		for (Long v : list)
			result[i++] = v;
		return result;
	}

	/** the next rows of a table loaded on demand: {add rows, table, count, new cell ids, placeholder} */
	long[] loadNextChunk(long edgeId)
	{
		Item edge = items.get(edgeId);
		if (edge == null)
			return null;
		Item tableItem = edge.parent.parent;
		Table table = tables.get(tableItem.id);
		Element listEl = edge.el;
		Element rowEl = child(listEl, "row");
		List<Map<String, String>> group = group(listEl.getAttribute("group"));
		List<Long> cells = new ArrayList<Long>();
		int end = Math.min(table.total, table.loaded + table.chunk);
		for (; table.loaded < end; table.loaded++)
		{
			Row row = buildRow(rowEl, table.area, group.get(table.loaded), table.loaded + 1, null);
			row.area = table.area;
			table.rows.add(table.rows.indexOf(lastAreaRow(table)) + 1, row);
			for (Item cell : row.cells)
				cells.add(cell.id);
		}
		external.put(listEl.getAttribute("group") + ".loaded", String.valueOf(table.loaded));
		List<Long> result = new ArrayList<Long>();
		result.add((long)k_nResultAddRows);
		result.add(tableItem.id);
		result.add((long)cells.size());
		result.addAll(cells);
		result.add(edgeId);
		return toArray(result);
	}

	private Row lastAreaRow(Table table)
	{
		Row last = null;
		for (Row row : table.rows)
			if (row.area != null)
				last = row;
		return last;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// actions

	static final Set<String> ACTIONS = new java.util.HashSet<String>(java.util.Arrays.asList(
			"set", "if", "stop", "goto", "subpage", "close", "message", "submit", "save", "end", "leave", "error", "reload",
			"add-row", "record-audio", "speak", "record-video", "show-image", "nfc", "nfc-push", "read-contacts", "calendar",
			"open-file", "save-file", "image", "barcode", "call", "sms", "email", "share", "browser", "location", "download",
			"pick-date", "pick-time", "play-audio", "play-video", "update-charts", "run", "compute"));

	/** the actions of an event of the element: <on event="..."> children, or a button's own actions */
	List<Element> actionsOf(Element el, String event)
	{
		List<Element> result = new ArrayList<Element>();
		for (Element child : children(el))
		{
			if (child.getTagName().equals("on") && child.getAttribute("event").equals(event))
				for (Element action : children(child))
					result.add(action);
			else if (event.equals("click") && el.getTagName().equals("button") && ACTIONS.contains(child.getTagName()))
				result.add(child);
		}
		return result;
	}

	/** the server's address with the user's name and password, which the app sends as Basic authorization */
	String base()
	{
		if (loginLabel == null || loginLabel.isEmpty())
			return serverBase;
		int host = serverBase.indexOf("://") + 3;
		return serverBase.substring(0, host) + loginLabel + ":" + (password != null ? password : "") + "@" + serverBase.substring(host);
	}

	/** the last error is that of the last call: a value taken or an action started clears it */
	void clearError()
	{
		lastErrorId = 0;
		lastErrorString = "";
	}

	long[] run(List<Element> actions, Map<String, String> scope)
	{
		clearError();
		List<Action> list = new ArrayList<Action>();
		for (Element el : actions)
			list.add(new Action(el, scope));
		for (int i = list.size() - 1; i >= 0; --i)
			pending.addFirst(list.get(i));
		return continueActions(new LinkedHashSet<Long>());
	}

	long[] runEvent(Item item, String event)
	{
		List<Element> actions = actionsOf(item.el, event);
		if (actions.isEmpty())
			return null;
		return run(actions, item.scope);
	}

	/**
	 * Runs the pending actions until one needs the app: that one's result goes back, and the
	 * rest waits for HandleActions.
	 */
	long[] continueActions(Set<Long> changed)
	{
		while (!pending.isEmpty())
		{
			Action action = pending.pollFirst();
			Element el = action.el;
			Map<String, String> scope = action.scope;
			switch (el.getTagName())
			{
				case "set":
				{
					String name = el.getAttribute("name");
					setValue(scope, name, expand(el.hasAttribute("value") ? el.getAttribute("value") : el.getTextContent(), scope));
					changed.addAll(dependents(name, 0));
					break;
				}
				case "if":
				{
					boolean condition;
					if (el.hasAttribute("empty"))
						condition = value(scope, el.getAttribute("empty")).isEmpty();
					else if (el.hasAttribute("speaking"))
						condition = MobileTogetherActivity.isSpeaking() == el.getAttribute("speaking").equals("1");
					else if (el.hasAttribute("equals"))
						condition = value(scope, el.getAttribute("equals")).equals(expand(el.getAttribute("value"), scope));
					else
						condition = isTrue(scope, el.getAttribute("true"));
					List<Element> branch = new ArrayList<Element>();
					for (Element child : children(el))
						if (child.getTagName().equals("else"))
						{
							if (!condition)
								branch.addAll(children(child));
						}
						else if (condition)
							branch.add(child);
					for (int i = branch.size() - 1; i >= 0; --i)
						pending.addFirst(new Action(branch.get(i), scope));
					break;
				}
				case "stop":
					pending.clear();
					break;
				case "run":
				{
					Element target = elementById(el.getAttribute("control"));
					if (target != null)
					{
						List<Element> actions = actionsOf(target, el.hasAttribute("event") ? el.getAttribute("event") : "click");
						for (int i = actions.size() - 1; i >= 0; --i)
							pending.addFirst(new Action(actions.get(i), scope));
					}
					break;
				}
				case "add-row":
				{
					List<Map<String, String>> group = group(el.getAttribute("group"));
					Map<String, String> row = new LinkedHashMap<String, String>();
					for (int i = 0; i < el.getAttributes().getLength(); ++i)
						if (!el.getAttributes().item(i).getNodeName().equals("group"))
							row.put(el.getAttributes().item(i).getNodeName(), expand(el.getAttributes().item(i).getNodeValue(), scope));
					group.add(row);
					return result(k_nResultReloadPage, 0, changed);
				}
				case "goto":
				{
					Element target = pageById(el.getAttribute("page"));
					pending.clear();
					nextPageTarget = target != null ? idOf(target, 0) : 0;
					return result(k_nResultNextPage, nextPageTarget, changed);
				}
				case "subpage":
				{
					Element target = pageById(el.getAttribute("page"));
					nextPageTarget = target != null ? idOf(target, 0) : 0;
					return result(k_nResultSubPage, nextPageTarget, changed);
				}
				case "close":
					return result(k_nResultCloseSubPage, 0, changed);
				case "message":
					messageBox = el;
					messageScope = scope;
					return result(k_nResultMessageBox, 0, changed);
				case "submit":
					pending.clear();
					return result(k_nResultSubmitAndExit, 0, changed);
				case "save":
					pending.clear();
					return result(k_nResultSaveAndExit, 0, changed);
				case "end":
					pending.clear();
					return result(k_nResultEndWorkflow, 0, changed);
				case "leave":
					pending.clear();
					return result(k_nResultLeave, 0, changed);
				case "error":
					pending.clear();
					lastErrorId = intAttr(el, "id", k_nErrorCodeSolution);
					lastErrorString = expand(el.getAttribute("text"), scope);
					return result(k_nResultError, 0, changed);
				case "reload":
					return result(k_nResultReloadPage, 0, changed);
				case "play-audio":
				case "play-video":
					playMedia(el, scope);
					break;
				case "compute":
				{
					String name = el.getAttribute("into");
					setValue(scope, name, compute(el, scope));
					changed.addAll(dependents(name, 0));
					break;
				}
				default:
				{
					long[] device = deviceAction(el, scope);
					if (device != null)
					{
						long[] result = result((int)device[0], device[1], changed);
						if (device.length > 2)
						{
							result = java.util.Arrays.copyOf(result, Math.max(result.length, 3));
							result[2] = device[2];
						}
						return result;
					}
				}
			}
		}
		return changed.isEmpty() ? null : result(k_nResultRefresh, 0, changed);
	}

	static final int k_nErrorCodeSolution = 10;

	static long[] result(int action, long argument, Set<Long> changed)
	{
		long[] result = new long[2 + changed.size()];
		result[0] = action;
		result[1] = argument;
		int i = 2;
		for (Long id : changed)
			result[i++] = id;
		return result;
	}

	/**
	 * The device part of an action: remembers what the app will ask for (GetLast*) and returns
	 * {action, argument[, target]}, or null for an unknown action.
	 */
	long[] deviceAction(Element el, Map<String, String> scope)
	{
		String tag = el.getTagName();
		rememberParams(el, scope);
		lastScope = scope;
		lastAction = el;
		boolean on = !el.getAttribute("start").equals("0");
		switch (tag)
		{
			case "record-audio": return new long[] { k_nResultRecordAudio, on ? 1 : 0 };
			case "speak":
				if (on && !MobileTogetherActivity.isLanguageAvailable(lastParam("speak", "language")))
				{
					queueEvent("speech-error", "The phone cannot speak " + lastParam("speak", "language") + ".");
					return new long[] { k_nResultHandleActions, 0 };
				}
				return new long[] { k_nResultTextToSpeech, on ? 1 : 0 };
			case "record-video": return new long[] { k_nResultRecordVideo, 0 };
			case "show-image": return new long[] { k_nResultFullScreenImage, el.getAttribute("fit").equals("1") ? 1 : 0 };
			case "nfc": return new long[] { k_nResultNfc, on ? 1 : 0 };
			case "nfc-push": return new long[] { k_nResultNfcPush, 0 };
			case "read-contacts": return new long[] { k_nResultReadContacts, 0 };
			case "calendar": return new long[] { k_nResultReadWriteCalendar, 0 };
			case "open-file": return new long[] { k_nResultOpenOrSaveFile, 1 };
			case "save-file": return new long[] { k_nResultOpenOrSaveFile, 0 };
			case "image": return new long[] { k_nResultChooseImage, el.getAttribute("source").equals("camera") ? 1 : 0 };
			case "barcode": return new long[] { k_nResultScanBarcode, 0 };
			case "call": return new long[] { k_nResultPhoneCall, 0 };
			case "sms": return new long[] { k_nResultSendSms, 0 };
			case "email": return new long[] { k_nResultSendEmail, 0 };
			case "share": return new long[] { k_nResultShare, 0 };
			case "browser": return new long[] { k_nResultOpenInBrowser, 0 };
			case "location": return new long[] { k_nResultGeolocation, on ? 1 : 0 };
			case "download": return new long[] { k_nResultDownloadFile, 0 };
			case "pick-date": return new long[] { k_nResultPickDate, 0 };
			case "pick-time": return new long[] { k_nResultPickTime, 0 };
			case "update-charts": return new long[] { k_nResultUpdateCharts, 0 };
		}
		return null;
	}

	/** an action's attributes, expanded, for the app's GetLast* questions */
	private void rememberParams(Element el, Map<String, String> scope)
	{
		for (int i = 0; i < el.getAttributes().getLength(); ++i)
			last.put(el.getTagName() + "." + el.getAttributes().item(i).getNodeName(), expand(el.getAttributes().item(i).getNodeValue(), scope));
	}

	Map<String, String> lastScope;
	Element lastAction;
	long fullScreenImage = 0;
	/** what a device reads for the engine: the tag's fields, its records, and rows of contacts or events */
	final Map<Integer, String> nfcTag = new HashMap<Integer, String>();
	final List<String> nfcRecords = new ArrayList<String>();
	final List<StringBuilder> deviceRows = new ArrayList<StringBuilder>();
	String calendar = "";

	/** a field of the row read last, in its brackets */
	void appendToRow(String value)
	{
		if (!deviceRows.isEmpty())
		{
			StringBuilder row = deviceRows.get(deviceRows.size() - 1);
			row.append(row.indexOf(" (") < 0 ? " (" : ", ").append(value);
		}
	}

	/** the rows read, closed and joined by "; " */
	String takeRows()
	{
		StringBuilder text = new StringBuilder();
		for (StringBuilder row : deviceRows)
			text.append(text.length() > 0 ? "; " : "").append(row).append(row.indexOf(" (") >= 0 ? ")" : "");
		deviceRows.clear();
		return text.toString();
	}

	static String hex(byte[] data)
	{
		StringBuilder text = new StringBuilder();
		for (byte b : data != null ? data : new byte[0])
			text.append(String.format("%02X", b));
		return text.toString();
	}

	/** controls that a device result changed, shown with the next HandleActions */
	final Set<Long> deferred = new LinkedHashSet<Long>();

	private static final List<String> PLAYER_COMMANDS = Arrays.asList("status", "start", "pause", "position", "resume", "stop", "seek");

	/**
	 * A player command goes to the app's player (MakeAudioCallback on a channel, MakeVideoCallback
	 * on a video control); an error it answers runs the page's audio-error or video-error event.
	 */
	private void playMedia(Element el, Map<String, String> scope)
	{
		String tag = el.getTagName();
		rememberParams(el, scope);
		int command = Math.max(1, PLAYER_COMMANDS.indexOf(el.getAttribute("command")));
		Object[] answer;
		if (tag.equals("play-audio"))
			answer = (Object[])MobileTogetherActivity.MakeAudioCallback(intAttr(el, "channel", 0), command);
		else
		{
			Element video = elementById(el.getAttribute("video"));
			answer = (Object[])MobileTogetherActivity.MakeVideoCallback(video != null ? idOf(video, 0) : 0, command);
		}
		if (answer[0] != null)
			queueEvent(tag.equals("play-audio") ? "audio-error" : "video-error", (String)answer[0]);
	}

	/**
	 * A value worked out by the app's helper callbacks: a hash, hex binary and back, a UUID, a
	 * device folder, a resource string in a language, the label colour, an image recoloured or
	 * turned. A helper's error becomes the value "Error: ...".
	 */
	private String compute(Element el, Map<String, String> scope)
	{
		String arg = expand(el.getAttribute("arg"), scope);
		Object[] answer;
		switch (el.getAttribute("function"))
		{
			case "hash":
				answer = (Object[])MobileTogetherActivity.CreateHashFromString(arg, el.getAttribute("type"));
				return answer[0] != null ? "Error: " + answer[0] : hex((byte[])answer[1]);
			case "hex":
				answer = (Object[])MobileTogetherActivity.StringToHexBinary(arg, el.getAttribute("charset"));
				return answer[0] != null ? "Error: " + answer[0] : hex((byte[])answer[1]);
			case "text":
			{
				byte[] bytes = new byte[arg.length() / 2];
				for (int i = 0; i < bytes.length; ++i)
					bytes[i] = (byte)Integer.parseInt(arg.substring(2 * i, 2 * i + 2), 16);
				answer = (Object[])MobileTogetherActivity.HexBinaryToString(bytes, el.getAttribute("charset"));
				return answer[0] != null ? "Error: " + answer[0] : (String)answer[1];
			}
			case "uuid":
				return MobileTogetherActivity.generateUUID();
			case "folder":
				return MobileTogetherActivity.getDeviceDirectory(Integer.parseInt(arg));
			case "string":
			{
				int id = MobileTogetherActivity.getResourceID(arg);
				return id == 0 ? "Error: no string " + arg : MobileTogetherActivityBase.getResourceStringForLang(id, el.getAttribute("language"));
			}
			case "label-color":
				return String.format("#%06X", MobileTogetherActivityBase.GetLabelTextColor() & 0xFFFFFF);
			case "recolor":
			{
				answer = (Object[])MobileTogetherActivity.getChangedColorImage(files.get(el.getAttribute("image")), rgb(el.getAttribute("from")), rgb(el.getAttribute("to")), 100);
				return answer[0] != null ? "Error: " + answer[0] : "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString((byte[])answer[1]);
			}
			case "rotate":
			{
				byte[] image = files.get(el.getAttribute("image"));
				Object[] size = (Object[])MobileTogetherActivity.getTransformImageDimensions(image);
				if (size[0] != null)
					return "Error: " + size[0];
				int width = Integer.parseInt((String)size[1]), height = Integer.parseInt((String)size[2]);
				answer = (Object[])MobileTogetherActivity.getTransformedImage(image, width, height, width, height, (String)size[3], intAttr(el, "angle", 90), 100);
				return answer[0] != null ? "Error: " + answer[0] : "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString((byte[])answer[1]);
			}
		}
		return "";
	}

	/** "#RRGGBB" as the triple the recolour callback takes */
	private static int[] rgb(String color)
	{
		int value = Integer.parseInt(color.substring(1), 16);
		return new int[] { value >> 16 & 0xFF, value >> 8 & 0xFF, value & 0xFF };
	}

	/** the address of a file the solution names: a device path or URL as it is, else the server's file */
	String fileUrl(String src)
	{
		return src.isEmpty() || src.contains("://") || src.startsWith("/") ? src : base() + "/files/" + src;
	}

	/** the page's actions for a device event come next; mt_event holds what the event tells */
	void queueEvent(String event, String detail)
	{
		values.put("mt_event", detail != null ? detail : "");
		List<Element> actions = page != null ? actionsOf(page, event) : new ArrayList<Element>();
		for (int i = actions.size() - 1; i >= 0; --i)
			pending.addFirst(new Action(actions.get(i), values));
	}

	long[] deviceEvent(String event, String detail)
	{
		return deviceEvent(event, detail, new LinkedHashSet<Long>());
	}

	/** a device event: the page's actions for it run now */
	long[] deviceEvent(String event, String detail, Set<Long> changed)
	{
		queueEvent(event, detail);
		return continueActions(changed);
	}

	/** a parameter of the last device action */
	String lastParam(String action, String name)
	{
		String v = last.get(action + "." + name);
		return v != null ? v : "";
	}

	/** stores a device result into the value the last action names in its "into" attribute */
	Set<Long> storeResult(String action, String result)
	{
		String name = lastParam(action, "into");
		if (name.isEmpty())
			return new LinkedHashSet<Long>();
		setValue(lastScope, name, result);
		return dependents(name, 0);
	}

	/** the message box's chosen button runs its <on button="n"> actions next */
	void messageBoxResult(int button)
	{
		if (messageBox == null)
			return;
		for (Element child : children(messageBox))
			if (child.getTagName().equals("on") && child.getAttribute("button").equals(String.valueOf(button)))
			{
				List<Element> actions = children(child);
				for (int i = actions.size() - 1; i >= 0; --i)
					pending.addFirst(new Action(actions.get(i), messageScope));
			}
		messageBox = null;
	}

	String[] messageButtons()
	{
		if (messageBox == null || !messageBox.hasAttribute("buttons"))
			return new String[] { "OK" };
		return messageBox.getAttribute("buttons").split(",");
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// pages

	void showPage(Element target, boolean push, boolean subpage)
	{
		if (push && page != null)
		{
			PageState state = new PageState();
			state.page = page;
			state.tab = tab;
			state.subpage = subpage;
			stack.push(state);
		}
		page = target;
		tab = 0;
		buildPage();
		onLoadResult = actionsOf(page, "load").isEmpty() ? null : run(actionsOf(page, "load"), values);
	}

	/** back to the page below; false when there is none */
	boolean popPage()
	{
		if (stack.isEmpty())
			return false;
		PageState state = stack.pop();
		page = state.page;
		tab = state.tab;
		buildPage();
		return true;
	}

	boolean isSubpage()
	{
		return !stack.isEmpty() && stack.peek().subpage;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// data to keep: the submitted values, the persistent values and the state of a running solution

	/** the values as name=value lines, groups as name[i].field=value */
	String valuesText()
	{
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : values.entrySet())
			if (!isImage(entry.getValue()))
				text.append(entry.getKey()).append('=').append(entry.getValue().replace("\n", "\\n")).append('\n');
		for (Map.Entry<String, List<Map<String, String>>> group : groups.entrySet())
			for (int i = 0; i < group.getValue().size(); ++i)
				for (Map.Entry<String, String> entry : group.getValue().get(i).entrySet())
					text.append(group.getKey()).append('[').append(i).append("].").append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		return text.toString();
	}

	static boolean isImage(String value)
	{
		return value != null && value.startsWith("data:");
	}

	/** reads valuesText back */
	void readValues(String text)
	{
		for (String line : text.split("\n"))
		{
			int eq = line.indexOf('=');
			if (eq <= 0)
				continue;
			String name = line.substring(0, eq);
			String value = line.substring(eq + 1).replace("\\n", "\n");
			int open = name.indexOf('[');
			if (open < 0)
			{
				values.put(name, value);
				continue;
			}
			int close = name.indexOf("].");
			List<Map<String, String>> group = group(name.substring(0, open));
			int index = Integer.parseInt(name.substring(open + 1, close));
			while (group.size() <= index)
				group.add(new LinkedHashMap<String, String>());
			group.get(index).put(name.substring(close + 2), value);
		}
	}

	/** the values of the controls marked persistent="1" */
	String persistentXml()
	{
		StringBuilder xml = new StringBuilder("<persistent>");
		for (Element el : elements)
			if (el.getAttribute("persistent").equals("1") && el.hasAttribute("name"))
				xml.append("<value name=\"").append(Engine.xmlEscape(el.getAttribute("name"))).append("\">")
						.append(Engine.xmlEscape(value(values, el.getAttribute("name")))).append("</value>");
		return xml.append("</persistent>").toString();
	}

	void readPersistentXml(String xml)
	{
		if (xml == null || xml.isEmpty())
			return;
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			for (Element value : children(doc.getDocumentElement()))
				values.put(value.getAttribute("name"), value.getTextContent());
		}
		catch (Exception e)
		{
			lastErrorId = k_nErrorCorruptPersistentData;
			lastErrorString = "The stored data of the solution is damaged and was reset.";
			throw new IllegalStateException(e);
		}
	}

	/** everything to continue the solution later */
	String saveState()
	{
		StringBuilder state = new StringBuilder();
		state.append("server=").append(serverName).append('\n');
		state.append("design=").append(designPath).append('\n');
		state.append("base=").append(serverBase).append('\n');
		state.append("page=").append(page != null ? page.getAttribute("id") : "").append('\n');
		state.append("tab=").append(tab).append('\n');
		StringBuilder stackText = new StringBuilder();
		for (PageState s : stack)
			stackText.append(stackText.length() > 0 ? "," : "").append(s.page.getAttribute("id")).append(':').append(s.tab).append(':').append(s.subpage);
		state.append("stack=").append(stackText).append('\n');
		state.append("info=").append(java.util.Base64.getEncoder().encodeToString(runningStateInfo.getBytes(StandardCharsets.UTF_8))).append('\n');
		state.append("solution=").append(java.util.Base64.getEncoder().encodeToString(solutionXml.getBytes(StandardCharsets.UTF_8))).append('\n');
		state.append("values=").append(java.util.Base64.getEncoder().encodeToString(valuesText().getBytes(StandardCharsets.UTF_8))).append('\n');
		for (Map.Entry<String, byte[]> file : files.entrySet())
			state.append("file.").append(file.getKey()).append('=').append(java.util.Base64.getEncoder().encodeToString(file.getValue())).append('\n');
		return state.toString();
	}

	void restoreState(Map<String, String> state) throws Exception
	{
		serverName = state.get("server");
		designPath = state.get("design");
		serverBase = state.get("base");
		load(new String(java.util.Base64.getDecoder().decode(state.get("solution")), StandardCharsets.UTF_8));
		readValues(new String(java.util.Base64.getDecoder().decode(state.get("values")), StandardCharsets.UTF_8));
		runningStateInfo = new String(java.util.Base64.getDecoder().decode(state.get("info")), StandardCharsets.UTF_8);
		for (Map.Entry<String, String> entry : state.entrySet())
			if (entry.getKey().startsWith("file."))
				files.put(entry.getKey().substring(5), java.util.Base64.getDecoder().decode(entry.getValue()));
		String stackText = state.get("stack");
		if (stackText != null && !stackText.isEmpty())
		{
			String[] entries = stackText.split(",");
			for (int i = entries.length - 1; i >= 0; --i)
			{
				String[] parts = entries[i].split(":");
				PageState s = new PageState();
				s.page = pageById(parts[0]);
				s.tab = Integer.parseInt(parts[1]);
				s.subpage = Boolean.parseBoolean(parts[2]);
				stack.push(s);
			}
		}
		page = pageById(state.get("page"));
		tab = Integer.parseInt(state.get("tab"));
		buildPage();
	}

	/** a file of the server that the solution names, fetched when the solution is read */
	byte[] file(String name)
	{
		return files.get(name);
	}

	/** fetches the files that images and buttons of the solution show */
	void fetchFiles()
	{
		for (Element el : elements)
		{
			String src = el.getAttribute("src");
			boolean shown = el.getTagName().equals("image") || el.getTagName().equals("button");
			if (shown && !src.isEmpty() && !files.containsKey(src))
			{
				Engine.Response response = Engine.http(key, base() + "/files/" + src, "GET", null, 20);
				if (response.ok())
					files.put(src, response.body);
			}
		}
	}

	static byte[] readAll(java.io.InputStream in) throws java.io.IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
		return out.toByteArray();
	}
}
