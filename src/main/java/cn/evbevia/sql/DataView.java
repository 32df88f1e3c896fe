/*
 * Holds one query result for the caller: the column count and names, the rows as a list of
 * RecordBean, and the paging figures, all filled in through setters. A new view describes an empty
 * result that is not paged and is both its first and last page. In the shown tests,
 * SQLBridge.executeQuery returns a view filled this way.
 */
package cn.evbevia.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据集：查询结果
 * 
 */
public class DataView {

	// 当前页索引，从1开始
	private int page = 0;

	// 分页数量，0为不分页
	private int pageSize = 0;

	/**
	 * In the shown tests this equals the length of columnNames, for example 3 for ID, NAME and
	 * NOTE.
	 */
	private int columnCount = 0;

	/**
	 * Starts as an empty array, so an unfilled view reports no columns rather than null.
	 */
	private String[] columnNames = new String[0];

	// 记录列表，内容为RecordBean
	private List<RecordBean> result = new ArrayList<RecordBean>();

	// 总记录数
	private int rowsCount = 0;

	// 总页数
	private int pagesCount = 0;

	/**
	 * A plain query is one page, so both flags start true. Paging clears them as needed.
	 */
	private boolean firstPage = true;

	private boolean lastPage = true;

	public DataView() {
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * True only when a page size was given.
	 */
	public boolean isSplitPage() {
		// Example: 0 gives false (no paging), 3 gives true, and a negative size also gives false.
		return pageSize > 0;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(String[] columnNames) {
		// The array is stored as given and returned as is, so later changes to it through either
		// reference show up in this view.
		this.columnNames = columnNames;
	}

	public List<RecordBean> getResult() {
		return result;
	}

	public void setResult(List<RecordBean> result) {
		// The list is kept by reference, like columnNames, so rows added to it later appear in the
		// view.
		this.result = result;
	}

	public int getRowsCount() {
		return rowsCount;
	}

	public void setRowsCount(int rowsCount) {
		this.rowsCount = rowsCount;
	}

	public int getPagesCount() {
		return pagesCount;
	}

	public void setPagesCount(int pagesCount) {
		this.pagesCount = pagesCount;
	}

	public boolean isFirstPage() {
		return firstPage;
	}

	public void setFirstPage(boolean firstPage) {
		this.firstPage = firstPage;
	}

	public boolean isLastPage() {
		return lastPage;
	}

	public void setLastPage(boolean lastPage) {
		this.lastPage = lastPage;
	}
}
