/*
 * Stand-in for the Opal widget library's launcher (org.mihalis.opal.launcher.Launcher), which no
 * Maven registry serves. Written from its callers: a grid of items, each an image over a title;
 * clicking an item selects it and notifies the selection listeners. Only the members the callers
 * use are here.
 */
package org.mihalis.opal.launcher;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class Launcher extends Composite {

	private final List<SelectionListener> selectionListeners = new ArrayList<>();
	private final List<Image> images = new ArrayList<>();
	private int itemCount = 0;
	private int selection = -1;

	public Launcher(final Composite parent, final int style, final int columns) {
		super(parent, style);
		setLayout(new GridLayout(columns, true));
		addListener(SWT.Dispose, e -> images.forEach(Image::dispose));
	}

	/**
	 * Adds an item. The image is a file path, or a classpath resource; a missing image leaves the
	 * title alone.
	 */
	public void addItem(final String title, final String imagePath) {
		final int index = itemCount++;
		final Composite item = new Composite(this, SWT.NONE);
		item.setLayout(new GridLayout(1, false));
		item.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final Label imageLabel = new Label(item, SWT.CENTER);
		imageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		final Image image = loadImage(imagePath);
		if (image != null) {
			images.add(image);
			imageLabel.setImage(image);
		}
		final Label titleLabel = new Label(item, SWT.CENTER);
		titleLabel.setText(title);
		titleLabel.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));

		final Listener click = e -> select(index, e);
		for (final Control control : new Control[] { item, imageLabel, titleLabel }) {
			control.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
			control.addListener(SWT.MouseUp, click);
		}
	}

	/**
	 * @return the index of the last clicked item, in the order of addItem, or -1 before any click
	 */
	public int getSelection() {
		checkWidget();
		return selection;
	}

	public void addSelectionListener(final SelectionListener listener) {
		checkWidget();
		selectionListeners.add(listener);
	}

	private void select(final int index, final Event mouseEvent) {
		selection = index;
		final Event event = new Event();
		event.widget = this;
		event.display = getDisplay();
		event.time = mouseEvent.time;
		final SelectionEvent selectionEvent = new SelectionEvent(event);
		for (final SelectionListener listener : new ArrayList<>(selectionListeners)) {
			listener.widgetSelected(selectionEvent);
		}
	}

	private Image loadImage(final String path) {
		try {
			if (Files.isRegularFile(Paths.get(path))) {
				return new Image(getDisplay(), path);
			}
			try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(path)) {
				return in != null ? new Image(getDisplay(), new ImageData(in)) : null;
			}
		} catch (final Exception ex) {
			return null;
		}
	}
}
