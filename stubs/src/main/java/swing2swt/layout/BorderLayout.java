/*
 * Stand-in for swing2swt's BorderLayout (swing2swt.layout.BorderLayout), which no Maven registry
 * serves. Written from its callers: an SWT layout that places the children whose layout data is
 * NORTH or SOUTH along the top and bottom edges at their preferred height, WEST and EAST along the
 * sides at their preferred width, and CENTER (or no layout data) in the space left, with the given
 * gaps between the regions.
 */
package swing2swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class BorderLayout extends Layout {

	public static final String NORTH = "North";
	public static final String SOUTH = "South";
	public static final String EAST = "East";
	public static final String WEST = "West";
	public static final String CENTER = "Center";

	private final int hgap;
	private final int vgap;

	public BorderLayout(final int hgap, final int vgap) {
		this.hgap = hgap;
		this.vgap = vgap;
	}

	@Override
	protected Point computeSize(final Composite composite, final int wHint, final int hHint, final boolean flushCache) {
		final Control[] regions = regions(composite);
		final Point north = size(regions[0], wHint, flushCache);
		final Point south = size(regions[1], wHint, flushCache);
		final Point east = size(regions[2], SWT.DEFAULT, flushCache);
		final Point west = size(regions[3], SWT.DEFAULT, flushCache);
		final Point center = size(regions[4], SWT.DEFAULT, flushCache);
		final int middleWidth = west.x + gap(west, hgap) + center.x + gap(east, hgap) + east.x;
		final int middleHeight = Math.max(center.y, Math.max(west.y, east.y));
		final int width = Math.max(middleWidth, Math.max(north.x, south.x));
		final int height = north.y + gap(north, vgap) + middleHeight + gap(south, vgap) + south.y;
		return new Point(wHint != SWT.DEFAULT ? wHint : width, hHint != SWT.DEFAULT ? hHint : height);
	}

	@Override
	protected void layout(final Composite composite, final boolean flushCache) {
		final Control[] regions = regions(composite);
		final Rectangle area = composite.getClientArea();
		int top = area.y;
		int bottom = area.y + area.height;
		int left = area.x;
		int right = area.x + area.width;
		if (regions[0] != null) {
			final Point size = size(regions[0], area.width, flushCache);
			regions[0].setBounds(left, top, area.width, size.y);
			top += size.y + vgap;
		}
		if (regions[1] != null) {
			final Point size = size(regions[1], area.width, flushCache);
			regions[1].setBounds(left, bottom - size.y, area.width, size.y);
			bottom -= size.y + vgap;
		}
		final int middleHeight = Math.max(0, bottom - top);
		if (regions[2] != null) {
			final Point size = size(regions[2], SWT.DEFAULT, flushCache);
			regions[2].setBounds(right - size.x, top, size.x, middleHeight);
			right -= size.x + hgap;
		}
		if (regions[3] != null) {
			final Point size = size(regions[3], SWT.DEFAULT, flushCache);
			regions[3].setBounds(left, top, size.x, middleHeight);
			left += size.x + hgap;
		}
		if (regions[4] != null) {
			regions[4].setBounds(left, top, Math.max(0, right - left), middleHeight);
		}
	}

	/**
	 * The child of each region, in the order NORTH, SOUTH, EAST, WEST, CENTER; the last child
	 * given a region wins it.
	 */
	private static Control[] regions(final Composite composite) {
		final Control[] regions = new Control[5];
		for (final Control child : composite.getChildren()) {
			final Object data = child.getLayoutData();
			final int index = NORTH.equals(data) ? 0 : SOUTH.equals(data) ? 1 : EAST.equals(data) ? 2 : WEST.equals(data) ? 3 : 4;
			regions[index] = child;
		}
		return regions;
	}

	private static Point size(final Control control, final int wHint, final boolean flushCache) {
		return control == null ? new Point(0, 0) : control.computeSize(wHint, SWT.DEFAULT, flushCache);
	}

	private static int gap(final Point size, final int gap) {
		return size.x > 0 || size.y > 0 ? gap : 0;
	}
}
