/*
 * Base for the remote sync jobs, each run as a Callable. call() checks that the remote URL is
 * reachable and then runs the subclass's execute(). Failures become a logged warning and a null
 * result, except LockedException, which records an upload on the club repository and is rethrown
 * wrapped in AppException. Subclasses that write locally go through persistInTransaction, which
 * wraps the overridable persist hook in a transaction. Collaborators are looked up by bean name
 * when the task is built.
 */
package it.ralnelio.cm.remote;

import it.ralnelio.cm.component.RemoteDataConverter;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.platform.AppException;
import it.ralnelio.cm.repository.ClubRepository;
import it.ralnelio.cmweb.api.client.LockedException;

import java.util.concurrent.Callable;

import javax.persistence.RollbackException;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Slf4j(topic = "CLUBMANAGER")
@Data
abstract class AbstractTask<V> implements Callable<V> {

	static final int DEFAULT_PAGE_SIZE = 100;

	private final EventQueue eventQueue;

	private final RemoteClientService remoteClientService;

	private final RemoteDataConverter remoteDataConverter;

	/**
	 * Each subclass constructor calls this, so AppContext must be able to supply these three beans
	 * before any task is created.
	 */
	public AbstractTask() {
		super();
		this.eventQueue = (EventQueue) AppContext.getBean("eventQueue");
		this.remoteClientService = (RemoteClientService) AppContext.getBean("remoteClientService");
		this.remoteDataConverter = (RemoteDataConverter) AppContext.getBean("remoteDataConverter");
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	/**
	 * EventQueue.add calls this on the task already queued, passing the newcomer, when the two
	 * events are equal. The base does nothing, so the newcomer is simply dropped.
	 */
	public void merge(AbstractTask<?> newTask) {
		//default implementation in abstract class is a noop
	}

	public abstract V execute() throws Exception;

	@Override
	public V call() {
		// Returns null without running execute() while the URL is flagged unreachable. The
		// connection branch below sets that flag, so later tasks stop here until something marks
		// the URL reachable again.
		if (!AppContext.getRemoteURL().isReachable()) {
			log.debug("Cannot execute {}: service is not reachable!", getClass().getSimpleName());
			return null;
		}
		try {
			return execute();
		} catch (final LockedException ex) {
			// The repository is null-checked before logUpload. The rethrow makes this the only
			// failure that escapes call().
			ClubRepository clubRepository = (ClubRepository) AppContext.getBean("clubRepository");
			if (clubRepository != null) {
				clubRepository.logUpload();
			}
			throw new AppException(ex);
		} catch (final Exception ex) {
			String msg = ex.getMessage();
			if (msg != null) {
				// Matching is done on the message text, not the exception type.
				if (msg.contains("ConnectException") || msg.contains("SocketTimeoutException")) {
					AppContext.getRemoteURL().setReachable(false);
				} else if (msg.contains("API error")) {
					try {
						// Takes the text between the first braces and splits it on semicolons into
						// "key value" pairs. Example: "...{status '409';message 'Conflict'}"
						// yields status 409 and message Conflict, so msg becomes "409 - Conflict".
						// A missing brace or a pair without a space makes substring throw, and the
						// inner catch keeps the original message.
						final String jsonError = msg.substring(msg.indexOf('{') + 1, msg.indexOf('}'));
						String errorCode = null;
						String errorMessage = null;
						for (final String error : jsonError.split(";")) {
							final int p = error.indexOf(' ');
							final String key = error.substring(0, p);
							final String value = error.substring(p + 1).replace("'", "");
							switch (key) {
								case "status":
									errorCode = value;
									break;
								case "message":
									errorMessage = value;
									break;
								default:
								// ignore others
							}
						}
						if (errorCode != null && errorMessage != null) {
							msg = errorCode + " - " + errorMessage;
						}
					} catch (final Exception ex1) {
						//ignore, keep original message
					}
				}
			}
			// Logged with the stack trace. Returning null means a caller cannot tell a failure
			// from a task whose result is null.
			log.warn(String.format("Error executing %s: %s", getClass().getSimpleName(), msg), ex);
			return null;
		}
	}

	/**
	 * Hook run inside persistInTransaction. Subclasses override it to write the remote object
	 * locally, and the default does nothing.
	 */
	Object persist(final Object localPK, final Object remote) {
		return null;
	}

	Object persistInTransaction(final Object localPK, final Object remote) {
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		// REQUIRED joins a transaction already active on the thread, otherwise it starts a new
		// one.
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

		PlatformTransactionManager transactionManager = (PlatformTransactionManager) AppContext.getBean("transactionManager");
		if (transactionManager == null) {
			throw new IllegalStateException("Transaction manager is null");
		}
		TransactionStatus status = transactionManager.getTransaction(def);
		Object result;
		try {
			result = persist(localPK, remote);
		} catch (final Exception ex) {
			transactionManager.rollback(status);
			logError(getClass().getSimpleName(), ex);
			// persist declares no checked exceptions, so this rethrow is unchecked and needs no
			// throws clause. The rollback runs before the exception leaves.
			throw ex;
		}
		transactionManager.commit(status);
		return result;
	}

	/**
	 * Finds a ConstraintViolationException either directly or wrapped as
	 * TransactionSystemException, then RollbackException, then the violation. It logs one line per
	 * violation with the bean class, property path, rejected value and message. Any other
	 * exception is logged once with the given message and its stack trace.
	 */
	private void logError(String message, final Exception ex) {
		ConstraintViolationException cve = null;
		if (ex instanceof ConstraintViolationException) {
			cve = (ConstraintViolationException) ex;
		} else if (ex instanceof TransactionSystemException && ex.getCause() != null && ex.getCause() instanceof RollbackException) {
			RollbackException re = (RollbackException) ex.getCause();
			if (re.getCause() != null && re.getCause() instanceof ConstraintViolationException) {
				cve = (ConstraintViolationException) re.getCause();
			}
		}
		if (cve != null) {
			for (ConstraintViolation<?> cv : cve.getConstraintViolations()) {
				log.error("Constraint violation in object '{}' on field '{}': rejected value [{}]; {}", cv.getLeafBean().getClass().getSimpleName(), cv.getPropertyPath().toString(), cv.getInvalidValue(), cv.getMessage());
			}
		} else {
			log.error(message, ex);
		}
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof AbstractTask)) {
			return false;
		}
		final AbstractTask<?> other = (AbstractTask<?>) o;
		if (!other.canEqual(this)) {
			return false;
		}
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof AbstractTask;
	}

	@Override
	public int hashCode() {
		// A constant keeps hashCode consistent with the broad base equals.
		return 1;
	}

}
