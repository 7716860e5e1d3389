/*
 * Shows tournaments one page at a time, with each tournament's local registration count next to
 * the count reported by the PaperMessages service, and lets the user push registrations for the
 * selected rows. The open method builds the widgets first, then checkConnection sets the shared
 * connected flag, then loadData fills the table; loadData reads that flag to decide whether to
 * query remote counts. The sync button starts a save for each eligible row and schedules a
 * SynchCheckerTask on the TaskScheduler. That task polls every five seconds and posts the final
 * count back to the UI thread. The pageNum field is shared by the paging buttons and loadData.
 */
package it.ralnelio.cm.launcher;

import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.papermessages.PaperMessages;
import it.ralnelio.cm.papermessages.RegisteredPlayerTO;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.platform.SWTGraphicUtil;
import it.ralnelio.cm.repository.RegistrationRepository;
import it.ralnelio.cm.repository.TournamentRepository;
import it.ralnelio.cm.service.PerformanceService;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.TaskScheduler;

import swing2swt.layout.BorderLayout;

final class PaperMessagesSyncDialog extends Dialog {
    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

    private Shell shell;
    private Table table;
    private Label statusLabel;
    private Label pageNumLabel;
    private Spinner pageSizeSpinner;
    private Button prevPageButton;
    private Button nextPageButton;
    private Button synchButton;

    private Color labelFgColor;
    private Color redColor;

    /**
     * Set only by checkConnection, which open calls once, so reloading or paging reuses the first
     * result; while false, the remote count and status columns stay blank unless a save is
     * running.
     */
    private boolean connected = false;
    /**
     * One-based page number shown to the user; loadData converts it to a zero-based index and
     * clamps it at 0.
     */
    private int pageNum = 1;

    /**
     * Passed unchanged to saveAllRegistrations, and null when the system property is not set.
     */
    private final String pictureDirPath = System.getProperty("cm_picture_dir");
    /**
     * Looked up from the application context when the dialog is constructed, so every collaborator
     * is resolved before any widget exists.
     */
    private final TaskScheduler taskScheduler = (TaskScheduler) AppContext.getBean("taskScheduler");
    private final PaperMessages paperMessages = (PaperMessages) AppContext.getBean("paperMessages");
    private final PerformanceService performanceService = (PerformanceService) AppContext.getBean("performanceService");
    private final RegistrationRepository registrationRepository = (RegistrationRepository) AppContext.getBean("registrationRepository");
    private final TournamentRepository tournamentRepository = (TournamentRepository) AppContext.getBean("tournamentRepository");

    PaperMessagesSyncDialog(Shell parent) {
        super(parent, SWT.CLOSE | SWT.RESIZE | SWT.TITLE | SWT.BORDER);
    }

    /**
     * createContents must run first because checkConnection and loadData use shell, table and
     * labels; checkConnection runs before loadData so the connected flag is known when rows are
     * filled. No event loop is run here, so the method returns as soon as the shell is shown.
     */
    public void open() {
        createContents();
        shell.open();
        shell.layout();
        checkConnection();
        loadData();
    }

    private void createContents() {
        shell = new Shell(getParent(), getStyle());
        shell.setText(App.getString("paperMessages.sync.title"));
        shell.setImage(App.getIcon());
        shell.setSize(new Point(800, 300));
        shell.setLayout(new BorderLayout(0, 0));

        // A new Color is built from the system red's RGB and registered with the shell for
        // disposal, so it lives exactly as long as the dialog.
        redColor = new Color(shell.getDisplay(), shell.getDisplay().getSystemColor(SWT.COLOR_RED).getRGB());
        SWTGraphicUtil.addDisposer(shell, redColor);

        Composite bottomPane = new Composite(shell, SWT.NONE);
        bottomPane.setLayoutData(BorderLayout.SOUTH);
        bottomPane.setLayout(new GridLayout(4, false));

        statusLabel = new Label(bottomPane, SWT.NONE);
        statusLabel.setText(" ");
        // Keeps the label's default foreground so ClearTextTask and a successful connection check
        // can restore it after the red error color.
        labelFgColor = statusLabel.getForeground();

        Composite bottomFiller = new Composite(bottomPane, SWT.NONE);
        GridData gd_bottomFiller = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
        gd_bottomFiller.heightHint = 5;
        bottomFiller.setLayoutData(gd_bottomFiller);

        Button cancelButton = new Button(bottomPane, SWT.NONE);
        cancelButton.setText(App.getString("paperMessages.sync.cancelButton.text"));
        cancelButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                shell.close();
            }
        });

        synchButton = new Button(bottomPane, SWT.NONE);
        synchButton.setText(App.getString("paperMessages.sync.synchButton.text"));
        synchButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // Rows are read by column position: 0 id, 3 local count, 4 remote count. A row is
                // skipped while a save for its tournament is still running. Unparseable counts
                // count as 0, as with the empty remote column when disconnected. A row with a
                // local count of 0 is skipped. Example: local 12, remote 15 deletes the remote
                // registrations and then saves; local 12, remote 10 saves without deleting.
                for (int i : table.getSelectionIndices()) {
                    final TableItem item = table.getItem(i);
                    final Long tid = Long.parseLong(item.getText(0));
                    assert (paperMessages != null);
                    if (paperMessages.isSaveAllRegistrationsDone(tid)) {
                        logger.info("Starting sync for {} [{}]", item.getText(1), item.getText(0));
                        long count1;
                        try {
                            count1 = Long.parseLong(item.getText(3));
                        } catch (NumberFormatException ex) {
                            count1 = 0;
                        }
                        if (count1 > 0) {
                            long count2;
                            try {
                                count2 = Long.parseLong(item.getText(4));
                            } catch (NumberFormatException ex) {
                                count2 = 0;
                            }
                            if (count2 > count1) {
                                paperMessages.deleteAllRegistrations(tid);
                            }
                            assert (performanceService != null);
                            // numPages asks for the first page only to read its total page count;
                            // load flattens the registrations of every performance on a page into
                            // RegisteredPlayerTO values carrying the tournament id and the
                            // re-entry flag.
                            paperMessages.saveAllRegistrations(tid, new PaperMessages.MultipleRegistrationsLoader() {
                                @Override
                                public int numPages(int pageSize) {
                                    return performanceService.getAllByTournament(tid, true, true, 0, pageSize).getTotalPages();
                                }

                                @Override
                                public List<RegisteredPlayerTO> load(int pageNum, int pageSize) {
                                    return performanceService.getAllByTournament(tid, true, true, pageNum, pageSize)
                                            .getContent().stream()
                                            .flatMap(f -> f.getRegistrations().stream())
                                            .map(r -> new RegisteredPlayerTO(r.getId(), tid, r.getPlayer(), r.getPerformance().isReEntry()))
                                            .collect(Collectors.toList());
                                }
                            }, pictureDirPath);
                            item.setText(5, App.getString("paperMessages.sync.statusItem.running"));
                            assert(taskScheduler != null);
                            // The row index is passed so the checker can update this row later,
                            // and the checker only updates a row whose id still matches.
                            taskScheduler.schedule(new SynchCheckerTask(tid, i), DateTime.now().plusSeconds(5).toDate());
                        }
                    }
                }
            }
        });

        ScrolledComposite mainPane = new ScrolledComposite(shell, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        mainPane.setLayoutData(BorderLayout.CENTER);
        mainPane.setExpandHorizontal(true);
        mainPane.setExpandVertical(true);

        // MULTI lets several rows be selected, which the sync handler iterates over.
        table = new Table(mainPane, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        // The six columns below are created in the order id, tournament, dates, local count,
        // remote count and status, matching the positional indexes used in loadData and the
        // handlers.
        TableColumn idCol = new TableColumn(table, SWT.CENTER);
        idCol.setWidth(30);
        idCol.setText(App.getString("paperMessages.sync.idCol.text"));

        TableColumn tnmtCol = new TableColumn(table, SWT.NONE);
        tnmtCol.setWidth(270);
        tnmtCol.setText(App.getString("paperMessages.sync.tnmtCol.text"));

        TableColumn dateCol = new TableColumn(table, SWT.CENTER);
        dateCol.setWidth(100);
        dateCol.setText(App.getString("paperMessages.sync.dateCol.text"));

        TableColumn regCol = new TableColumn(table, SWT.RIGHT);
        regCol.setWidth(100);
        regCol.setText(App.getString("paperMessages.sync.regCol.text"));

        TableColumn pmsgCol = new TableColumn(table, SWT.RIGHT);
        pmsgCol.setWidth(100);
        pmsgCol.setText(App.getString("paperMessages.sync.pmsgCol.text"));

        TableColumn statusCol = new TableColumn(table, SWT.NONE);
        statusCol.setWidth(150);
        statusCol.setText(App.getString("paperMessages.sync.statusCol.text"));

        mainPane.setContent(table);
        mainPane.setMinSize(table.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        final Composite topPane = new Composite(shell, SWT.NONE);
        topPane.setLayoutData(BorderLayout.NORTH);
        topPane.setLayout(new GridLayout(7, false));

        Label pageSizeLabel = new Label(topPane, SWT.NONE);
        pageSizeLabel.setText(App.getString("paperMessages.sync.pageSizeLabel.text"));

        pageSizeSpinner = new Spinner(topPane, SWT.BORDER);
        // A minimum of 1 keeps the page size passed to PageRequest positive.
        pageSizeSpinner.setMinimum(1);
        pageSizeSpinner.setSelection(20);

        Composite topFiller = new Composite(topPane, SWT.NONE);
        GridData gd_topFiller = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
        gd_topFiller.heightHint = 5;
        topFiller.setLayoutData(gd_topFiller);

        pageNumLabel = new Label(topPane, SWT.NONE);
        pageNumLabel.setText("");

        prevPageButton = new Button(topPane, SWT.NONE);
        prevPageButton.setText(App.getString("paperMessages.sync.prevPageButton.text"));
        prevPageButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // loadData disables this button on the first page, and it clamps the index at 0
                // regardless.
                pageNum -= 1;
                loadData();
            }
        });

        Button reloadPageButton = new Button(topPane, SWT.NONE);
        reloadPageButton.setText(App.getString("paperMessages.sync.reloadPageButton.text"));
        reloadPageButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                loadData();
            }
        });

        nextPageButton = new Button(topPane, SWT.NONE);
        nextPageButton.setText(App.getString("paperMessages.sync.nextPageButton.text"));
        nextPageButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                pageNum += 1;
                loadData();
            }
        });
    }

    private void loadData() {
        // Example: pageNum 2 with a page size of 20 requests zero-based page 1.
        final int pageNum0Based = Math.max(pageNum-1, 0);
        final int pageSize = pageSizeSpinner.getSelection();
        logger.debug("Loading page {} (size {})", pageNum0Based, pageSize);
        table.removeAll();
        final Page<Tournament> page = tournamentRepository.findAllSortedByStartDateDesc(
                Tournament.Type.tournament, null, null, null, 0L, null, new PageRequest(pageNum0Based, pageSize));
        // Range shown in the label; for page 1 of size 20 holding 7 elements this gives 21 to 27,
        // and an empty first page gives 1 to 0.
        final int firstElem = page.getNumber() * page.getSize() + 1;
        final int lastElem =  page.getNumber() * page.getSize() + page.getNumberOfElements();
        prevPageButton.setEnabled(!page.isFirst());
        nextPageButton.setEnabled(!page.isLast());
        pageNumLabel.setText(App.getString("paperMessages.sync.pageNumLabel.text")
                .replace("{0}", firstElem+"")
                .replace("{1}", lastElem+"")
                .replace("{2}", page.getTotalElements()+""));
        // Re-laid out because the label text length changes with the numbers.
        pageNumLabel.getParent().layout();
        for (Tournament t: page.getContent()) {
            final DateTimeFormatter fmt = DateTimeFormat.shortDate();
            String dates = t.getStartDate() != null ? t.getStartDate().toString(fmt) : "";
            if (t.getEndDate() != null)
                dates += " - " + t.getEndDate().toString(fmt);
            final Long count1 = registrationRepository.countByTournamentId(t.getId());
            // Stays 0 when disconnected, which is why the toSync status also requires a
            // connection.
            Long count2 = 0L;
            final TableItem item = new TableItem(table, SWT.NONE);
            item.setText(new String[] { t.getId().toString(), t.getName(), dates, count1.toString(), "", "" });
            if (connected) {
                count2 = paperMessages.countRegistrations(t.getId());
                item.setText(4, count2.toString());
            }
            // A running save is shown even when disconnected; otherwise toSync marks differing
            // counts, and matching counts leave the status blank.
            if (!paperMessages.isSaveAllRegistrationsDone(t.getId())) {
                item.setText(5, App.getString("paperMessages.sync.statusItem.running"));
            } else if (connected && !Objects.equals(count1, count2)) {
                item.setText(5, App.getString("paperMessages.sync.statusItem.toSync"));
            }
        }
    }

    private void checkConnection() {
        // BusyIndicator.showWhile runs the runnable on the calling thread with a busy cursor, so
        // connected is set before open calls loadData; the widget updates are deferred with
        // asyncExec and skipped if the shell has been disposed.
        BusyIndicator.showWhile(shell.getDisplay(), () -> {
            connected = paperMessages.checkConnection();
            shell.getDisplay().asyncExec(() -> {
                if (!shell.isDisposed()) {
                    synchButton.setEnabled(connected);
                    statusLabel.setForeground(connected ? labelFgColor : redColor);
                    statusLabel.setText(App.getString(connected ? "paperMessages.sync.statusLabel.ok"
                        : "paperMessages.sync.statusLabel.error"));
                    statusLabel.getParent().layout();
                    // Clears the status message after 30 seconds.
                    Display.getDefault().timerExec(30000, new ClearTextTask());
                }
            });
        });
    }

    /**
     * Resets the status label to its saved color and a blank text, doing nothing if the dialog is
     * already closed.
     */
    class ClearTextTask implements Runnable {
        @Override
        public void run() {
            if (!shell.isDisposed()) {
                statusLabel.setForeground(labelFgColor);
                statusLabel.setText(" ");
                statusLabel.getParent().layout();
            }
        }
    }

    /**
     * Runs on a TaskScheduler thread and reschedules itself every five seconds until the save
     * reports done. The remote count is read on that thread, and only the table update is posted
     * to the UI thread. The row is updated only if its index is still in range and its id still
     * matches, because a reload or page change may have replaced the rows; otherwise the update is
     * dropped.
     */
    class SynchCheckerTask implements Runnable {
        private final Long tournamentId;
        private final int itemIndex;

        SynchCheckerTask(Long tournamentId, int itemIndex) {
            this.tournamentId = tournamentId;
            this.itemIndex = itemIndex;
        }

        @Override
        public void run() {
            if (paperMessages != null) {
                if (!paperMessages.isSaveAllRegistrationsDone(tournamentId)) {
                    if (taskScheduler != null)
                        taskScheduler.schedule(this, DateTime.now().plusSeconds(5).toDate());
                } else {
                    final Long count = paperMessages.countRegistrations(tournamentId);
                    shell.getDisplay().asyncExec(() -> {
                        if (!shell.isDisposed() && itemIndex < table.getItemCount()) {
                            TableItem item = table.getItem(itemIndex);
                            if (item.getText(0).equals(tournamentId.toString())) {
                                item.setText(4, count.toString());
                                item.setText(5, App.getString("paperMessages.sync.statusItem.done"));
                            }
                        }
                    });
                }
            }
        }
    }
}
