package com.alnolia.phone.tab.my;

import android.os.AsyncTask;

import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.TicketInfo;
import com.alnolia.phone.data.TicketList;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;

import java.util.Arrays;
import java.util.List;

/**
 * Asynchronous task to load the current user's ticket list.
 * <p>
 * Loading is done in a background thread, and the interface to the main thread
 * is by means of the {@link VoucherListTask.LoadListener} interface.
 */
public class VoucherListTask extends AsyncTask<Void, Void, TicketList> {

	/**
	 * Callbacks run on the UI thread: start from onPreExecute, result from onPostExecute.
	 */
	public interface LoadListener {
		public void onLoadStart();

		public void onLoadError(int errorCode);

		public void onLoadSuccess(List<TicketInfo> tasks);
	}

	private LoadListener listener;
	private List<TicketInfo> tickets;
	private int ticketType;
	private int tabStatus;
	private int pageSize;
	private int errorCode;

	/**
	 * The argument order differs from the field order. The tab status comes first and the ticket
	 * type second.
	 */
	public VoucherListTask(int tabStatus, int ticketType, LoadListener listener, int pageSize) {
		this.ticketType = ticketType;
		this.listener = listener;
		errorCode = 0;
		this.pageSize = pageSize;
		this.tabStatus = tabStatus;
	}

	@Override
	protected void onPreExecute() {
		if (listener != null) {
			listener.onLoadStart();
		}
	}

	@Override
	protected TicketList doInBackground(Void... params) {
		return requestTickets(params);
	}

	@Override
	protected void onPostExecute(TicketList result) {
		deliverResult(result);
	}

	/**
	 * Main handler for the background loading thread. Queries the server using
	 * the data access layer object. Sets the error code to 1 on failure and to 2
	 * when no list was returned.
	 * 
	 * @param params
	 *            not used
	 * @return the loaded ticket list, or null
	 */
	protected TicketList requestTickets(Void... params) {
		TicketList ticketList = null;
		try {
			User user = UserManager.getInstance().getUser();
			if (user != null) {
				// Always requests page 1. pageSize sets how many tickets a single load returns.
				ticketList = DataProxy.getInstance().getTicketList(tabStatus, ticketType, 1, pageSize, user);
			} else {
				ticketList = null;
			}

		} catch (Exception ex) {
			// Error codes: 1 means the request or parsing threw, 2 means no list came back, which
			// also happens when no user is logged in. 0 means success.
			errorCode = 1;
			return ticketList;
		}

		if (ticketList == null) {
			errorCode = 2;
		} else {
			try {
				TicketList.Data data = ticketList.data;
				// Arrays.asList wraps the array with a fixed size. The adapter copies it with
				// addAll and never changes it in place.
				tickets = Arrays.asList(data.ticketList);
			} catch (Exception ex) {
				errorCode = 1;
				return ticketList;
			}
		}
		return ticketList;
	}

	/**
	 * Main access point for the UI thread to collect the retrieved results.
	 * Delivers the loaded tickets or the error code to the attached
	 * LoadListener, unless the task was cancelled.
	 */
	protected void deliverResult(TicketList jsonObject) {
		// A cancelled task delivers nothing, so a load that has been replaced cannot overwrite the
		// newer state.
		if (isCancelled() || listener == null) {
			return;
		}
		if (errorCode == 0) {
			listener.onLoadSuccess(tickets);
		} else {
			listener.onLoadError(errorCode);
		}
	}
}
