package com.valrabex.codelogin.api;

import com.valrabex.codelogin.api.exception.CodeloginException;

import java.io.InterruptedIOException;

/**
 * Thread that runs in background either sending field responses to the server or receiving and parsing its forms.
 * <p>
 * <b>LOG STRUCTURE</b>
 * <p>
 * 0 [tag] [id_method] [log_message]
 */
final class ChannelWorker extends Thread {
	/** Identifier of the mode in which this thread will work: 1 receiver, 2 sender. */
	private int mode;
	private HttpConnector channel;
	private CodeloginSessionListener listener;
	private MessageQueue2<?> queue;
	private CodeloginSession session;
	private ISecurityProvider securityProvider;
	private volatile boolean running;
	private static int formCounter = 1;
	private volatile SendState sendState = SendState.NONE;
	private ThreadState threadState = ThreadState.NONE;

	/**
	 * Constructor for a session that will work as a receiver thread.
	 * @param channel HttpConnector channel for talking to shadowserver
	 * @param securityProvider Security provider for the transmission of information.
	 */
	protected ChannelWorker(final HttpConnector channel, final ISecurityProvider securityProvider) {
		mode = 1;
		this.channel = channel;
		this.securityProvider = securityProvider;

		running = true;
	}

	/**
	 * Constructor for a session that will work as a sender thread.
	 * @param channel HttpConnector channel for talking to shadowserver
	 * @param securityProvider Security provider for the transmission of information.
	 * @param queue Queue holding the responses to be sent.
	 */
	protected ChannelWorker(final HttpConnector channel, final ISecurityProvider securityProvider, final MessageQueue2<?> queue) {
		mode = 2;
		this.channel = channel;
		this.securityProvider = securityProvider;
		this.queue = queue;

		running = true;
	}

	/**
	 * Sets the listener for this session.
	 * @param listener New listener for this session.
	 */
	protected final void setListener(final CodeloginSessionListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the Codelogin session the thread will work with.
	 * @param session New session.
	 */
	protected final void setSession(final CodeloginSession session) {
		this.session = session;
	}

	/**
	 * Executes the thread.
	 */
	@Override
	public final void run() {
		try {
            // Sender loop
			if (mode == 2) {
				threadState = ThreadState.ALIVE;
				while (running) {
					try {
						final ResponseMessage response = (ResponseMessage) queue.pop();
						if (response != null) {
							sendState = SendState.IN_PROCESS;

							// The response carries what the user typed, so its text is not logged
							CodeloginLogger.d("CodeloginAPI", "ServerSessionThread - runSender: Got something to send");
							final AuthMessage intResponse = AuthMessage.createInt(response.toString());
							channel.send(intResponse.toString(), securityProvider);
							CodeloginLogger.d("CodeloginAPI", "ServerSessionThread - runSender: Sent INT_RSP");

							sendState = SendState.SENT;
						}
						Thread.sleep(200);
					} catch (final InterruptedException ex) {
						if (threadState == ThreadState.BEING_KILLED) {
							CodeloginLogger.i("CodeloginAPI", "ServerSessionThread - runSender: Received interrupt, works finished");
						} else {
							CodeloginLogger.i("CodeloginAPI", "ServerSessionThread - runSender: Received interrupt, works finished. Just for information: " + ex);
						}
						session.setStatus(CodeloginSession.Status.CLOSED);
						new ListenerNotifier(ListenerEvent.onCloseSession, listener, null, false).start();
						sendState = SendState.ERROR;
						running = false;
					} catch (final Exception ex) {
						if (threadState == ThreadState.BEING_KILLED) {
							CodeloginLogger.i("CodeloginAPI", "ServerSessionThread - runSender: Received interrupt, works finished");
						} else {
							CodeloginLogger.e("CodeloginAPI", "ServerSessionThread - runSender: Unexpected error. Reason: " + ex);
							new ListenerNotifier(ListenerEvent.onException, listener, new CodeloginException("Error sending to remote server. Reason: " + ex)).start();
						}
						sendState = SendState.ERROR;
						session.setStatus(CodeloginSession.Status.CLOSED);
						new ListenerNotifier(ListenerEvent.onCloseSession, listener, null, false).start();
						running = false;
					}
				}
				try {
					channel.close();
				} catch (final Exception ex) {
					throw ex;
				}
			}
			if (mode == 1) {
				runReceiver();
			}
		} catch (final Exception ex) {
			// Ignored
		}
	}

	/**
	 * Checks the form to get data from the user and generate the response to the client.
	 *
	 * @throws Exception
	 */
	private void runReceiver() throws Exception {
		Thread.sleep(1000);
		threadState = ThreadState.ALIVE;
		while (running) {
			try {
				final String response = channel.receiveAsString(securityProvider);
				if (response.equals("BLK_RSP")) {
					// nothing received
				} else {
					CodeloginLogger.d("CodeloginAPI", "ServerSessionThread - runReceiver: Received something '" + response + "'");
					final AuthMessage otherMsg = AuthMessage.parse(response);

					final String rspMsg = (String) otherMsg.getValue("other_msg");
					final RequestMessage request = RequestMessage.parse(rspMsg);

					if (request.getRequestType().equals("REQ_CLOSE")) {
						CodeloginLogger.d("CodeloginAPI", "ServerSessionThread - runReceiver: Closing form");
						session.setStatus(CodeloginSession.Status.CLOSED);
						new ListenerNotifier(ListenerEvent.onCloseForm, listener, null).start();
						new ListenerNotifier(ListenerEvent.onCloseSession, listener, null, false).start();
						running = false;
					} else if (request.getRequestType().equals("REQ_DELETE")) {
						CodeloginLogger.d("CodeloginAPI", "ServerSessionThread - runReceiver: Deleting form");
						new ListenerNotifier(ListenerEvent.onClearForm, listener, null).start();
						formCounter++;
					} else {
						CodeloginLogger.d("CodeloginAPI", "ServerSessionThread - runReceiver: Form for the user");
						final CodeloginField field;
						final String formId = String.valueOf(formCounter);

						if(request.isTextInputRequest()) {
							final String formMsg = request.getParam((byte) 60);
							final String codeTxt = request.getParam((byte) 61);

							final String type = request.getParam((byte) 62);
							final CodeloginFieldInputText.InputTextDataType dataType = type.equals("numeric") ? CodeloginFieldInputText.InputTextDataType.NUMERIC : type.equals("password") ? CodeloginFieldInputText.InputTextDataType.PASSWORD : CodeloginFieldInputText.InputTextDataType.ALPHANUMERIC;

							final int maxLength = Integer.valueOf(request.getParam((byte) 64));
							final int minLength = Integer.valueOf(request.getParam((byte) 63));
							field = new CodeloginFieldInputText(formId, formMsg, codeTxt, dataType, minLength, maxLength, null);

						} else if (request.isBinaryInputRequest()) {
							final String formMsg = request.getParam((byte) 60);
							final String codeTxt = request.getParam((byte) 61);

							field = new CodeloginFieldOption(formId, formMsg, codeTxt, CodeloginFieldOption.OptionType.OK_CANCEL);
						} else if (request.isInfoRequest()) {
							final String formMsg = request.getParam((byte) 60);
							final String codeTxt = request.getParam((byte) 61);

							field = new CodeloginFieldInfo(formId, formMsg, codeTxt);
						} else {
							field = null;
						}

						final CodeloginForm codeloginForm = new CodeloginForm(formId, "");
						codeloginForm.addNewField(field);

						new ListenerNotifier(ListenerEvent.onNewForm, listener, codeloginForm, false).start();
					}
				}
			} catch (final InterruptedIOException ex) {
				CodeloginLogger.i("CodeloginAPI", "ServerSessionThread - runReceiver(): Received interrupt in IO operation, this was unexpected. Reason:" + ex);
				session.setStatus(CodeloginSession.Status.CLOSED);
				new ListenerNotifier(ListenerEvent.onCloseSession, listener, null, false).start();
				running = false;
			} catch (final InterruptedException ex) {
				if (threadState == ThreadState.BEING_KILLED) {
					CodeloginLogger.i("CodeloginAPI", "ServerSessionThread - runReceiver(): Received interrupt, works finished");
				} else {
					CodeloginLogger.e("CodeloginAPI", "ServerSessionThread - runReceiver(): Received interrupt, works finished. Just for information: " + ex);
				}
				session.setStatus(CodeloginSession.Status.CLOSED);
				new ListenerNotifier(ListenerEvent.onCloseSession, listener, null, false).start();
				sendState = SendState.ERROR;
				running = false;
			} catch (final UnexpectedMessageException ex) {
				if (threadState == ThreadState.BEING_KILLED) {
					CodeloginLogger.i("CodeloginAPI", "ServerSessionThread - runReceiver(): Received interrupt, works finished");
				} else {
					CodeloginLogger.e("CodeloginAPI", "ServerSessionThread - runReceiver(): Data not compliant. Reason: " + ex);
					new ListenerNotifier(ListenerEvent.onException, listener, new CodeloginException("Error parsing forms from server. Reason: " + ex)).start();
				}
				session.setStatus(CodeloginSession.Status.CLOSED);
				new ListenerNotifier(ListenerEvent.onCloseSession, listener, null, false).start();
				sendState = SendState.ERROR;
				running = false;
			} catch (final Exception ex) {
				if (threadState == ThreadState.BEING_KILLED) {
					CodeloginLogger.i("CodeloginAPI", "ServerSessionThread - runReceiver(): Received interrupt, works finished");
				} else {
					CodeloginLogger.e("CodeloginAPI", "ServerSessionThread - runReceiver(): Unexpected error. Reason: " + ex);
					new ListenerNotifier(ListenerEvent.onException, listener, new CodeloginException("Unexpected error while operating with forms. Reason: " + ex)).start();
				}
				session.setStatus(CodeloginSession.Status.CLOSED);
				new ListenerNotifier(ListenerEvent.onCloseSession, listener, null, false).start();
				sendState = SendState.ERROR;
				running = false;
			}
		}

		try {
			channel.close();
		} catch (final Exception ex) {
			throw ex;
		}
	}

	/**
	 * Submits the value for the field.
	 * @param field Value to be submitted
	 * @throws Exception
	 */
	protected final void submitField(final CodeloginField field) throws Exception {
		try {
			ResponseMessage response = null;
			if (field instanceof CodeloginFieldInputText) {
				final CodeloginFieldInputText fieldText = (CodeloginFieldInputText) field;
				response = fieldText.getFieldAction() == CodeloginField.Action.SEND_FIELD ?
						ResponseMessage.createTextInputResponse(fieldText.getName(), fieldText.getValue())
							: ResponseMessage.createCancelledResponse(fieldText.getName(), "Delete");
			} else if (field instanceof CodeloginFieldOption) {
				final CodeloginFieldOption fieldOption = (CodeloginFieldOption) field;
                if (fieldOption.getOptionClicked() == CodeloginFieldOption.OptionClicked.OK) {
					response = ResponseMessage.createBinaryInputResponse(fieldOption.getName(), "true");
                } else if (fieldOption.getOptionClicked() == CodeloginFieldOption.OptionClicked.CANCEL) {
					response = ResponseMessage.createBinaryInputResponse(fieldOption.getName(), "false");
				}
			}

			if (response != null) {
				// The sender sets SENT or ERROR once this response has gone
				sendState = SendState.IN_PROCESS;
			}
			queue.push(response);
			awaitSubmission();
		} catch (final Exception ex) {
			throw ex;
		}
	}

	/**
	 * Checks whether the submission has finished.
	 * @throws Exception
	 */
	private void awaitSubmission() throws Exception {
		int counter = 0;
		do {
			Thread.sleep(400);
			counter++;
		} while(sendState == SendState.IN_PROCESS && sendState != SendState.ERROR && counter < 150);

		if(sendState == SendState.ERROR) {
			throw new Exception("Error while submitting field");
		} else if (counter >= 150) {
			throw new Exception("Tried " + counter + " times but couldn't submit field...");
		}
	}

	@Override
	public final void interrupt() {
		try {
			threadState = ThreadState.BEING_KILLED;
			CodeloginLogger.d("CodeloginAPI", "ServerSessionThread - interrupt(): Received interrupt for " + (mode == 1 ? "receiver" : "sender") + " thread");
			if (sendState == SendState.IN_PROCESS
					|| (queue != null && !queue.isEmpty())) {
				CodeloginLogger.d("CodeloginAPI", "ServerSessionThread - interrupt(): Still data to be sent, waiting until sent");
				awaitSubmission();
			}
		} catch (final Exception ex) {
			CodeloginLogger.e("CodeloginAPI", "ServerSessionThread - interrupt(): Unexpected error. Reason: " + ex);
		} finally {
			CodeloginLogger.d("CodeloginAPI", "ServerSessionThread - interrupt(): Killing threads");
			super.interrupt();
			running = false;
		}
	}

	/** Identifier for the sending state of the threads used to communicate with the shadowserver. */
	enum SendState {
		/** No state specified. */
		NONE,
		/** Data sent. */
		SENT,
		/** Error. */
		ERROR,
		/** In process. */
		IN_PROCESS
	}

	/** Lifecycle state of the thread. */
	enum ThreadState {
		NONE,
		ALIVE,
		BEING_KILLED
	}

	/** Identifier of the event generated by the session that the listener will be warned about. */
	enum ListenerEvent {
		/** New form ready. */
		onNewForm,
		/** Clear all previous form. */
		onClearForm,
		/** Forms finished. */
		onFinishedForms,
		/** Close form. */
		onCloseForm,
		/** Close session. */
		onCloseSession,
		/** Error. */
		onException
	}

	/**
	 * Class that will be used to notify the listener about session events.
	 * Notifies about:
	 * 			new forms
	 * 			close form
	 * 			close session
	 */
	final class ListenerNotifier extends Thread {
		/** Type of event that will be sent to the listener.*/
		private ListenerEvent event;
		/** Listener object that will be notified. */
		private CodeloginSessionListener listener;
		/** Codelogin form that will be sent to the listener if necessary. */
		private CodeloginForm form;
		/** Exception that will be sent to the listener if necessary. */
		private CodeloginException exception;
		/** Flag passed to the listener when the session is closed. */
		private boolean flag = false;

		/**
		 * Constructor for notifying an event with a form.
		 * @param event Event to notify the listener about.
		 * @param listener Listener to notify.
		 * @param form Form to send to the listener.
		 * @param flag Ignored; the flag is always set to false.
		 */
		protected ListenerNotifier(final ListenerEvent event, final CodeloginSessionListener listener, final CodeloginForm form, final boolean flag) {
			this.event = event;
			this.listener = listener;
			this.form = form;
			this.flag = false;
		}

		/**
		 * Constructor for notifying an exception without flag value.
		 * @param event Event to notify the listener about.
		 * @param listener Listener to notify.
		 * @param exception Exception that will be sent to the listener to check what happened.
		 */
		protected ListenerNotifier(final ListenerEvent event, final CodeloginSessionListener listener, final CodeloginException exception) {
			this.event = event;
			this.listener = listener;
			this.exception = exception;
		}

		/**
		 * Executes the thread.
		 */
		@Override
		public final void run() {
			if (listener == null) {
				throw new NullPointerException("You haven't define a session listener yet!");
			}

			switch (event) {
			case onNewForm:
				listener.onNewForm(form);
				break;
			case onClearForm:
				listener.onClearForm();
				break;
			case onFinishedForms:
				listener.onFinishedForms();
				break;
			case onCloseForm:
				listener.onCloseForm();
				break;
			case onCloseSession:
				listener.onCloseSession(flag);
				break;
			case onException:
				listener.onException(exception);
				break;
			default:
				break;
			}
		}
	}
}
