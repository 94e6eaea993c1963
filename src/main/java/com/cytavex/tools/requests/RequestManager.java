package com.cytavex.tools.requests;

import android.content.Context;
import android.os.Handler;

import com.cytavex.tools.requests.handlers.DefaultRequestCategoryHandler;
import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.requests.handlers.RequestCategoryHandler;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.handlers.RequestSettingsHandler;
import com.cytavex.tools.requests.listeners.IRequestListener;
import com.cytavex.tools.requests.listeners.IRequestProgressListener;
import com.cytavex.tools.requests.listeners.IRequestRedirectionListener;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener2;
import com.cytavex.tools.requests.threads.RequestExecutorService;

import java.util.ArrayList;
import java.util.HashMap;

public class RequestManager implements IRequestListener, IRequestProgressListener, IRequestRedirectionListener {
	
	/**
	 * Set once by initialize and never reset; getInstance returns null until initialize has run.
	 */
	private static RequestManager instance = null;
	private RequestCategoryHandler categoryHandler = null;
	private RequestSettingsHandler defaultSettingsHandler = null;
	private RequestExecutorService executorService = null;
	
	private boolean onlyOneThreadForCallbacks = false;
	/**
	 * Created on the thread that constructs the manager, so by default merged callbacks are posted
	 * to that thread's Looper; that thread must have one.
	 */
	private Handler callbackHandler = new Handler();
	
	/**
	 * Listener maps use the listener as both key and value, so registering the same instance twice
	 * keeps one entry and it is notified once.
	 */
	private HashMap<IRequestStateChangeListener, IRequestStateChangeListener> stateChangeListeners = new HashMap<IRequestStateChangeListener, IRequestStateChangeListener>();
	private HashMap<IRequestStateChangeListener2, IRequestStateChangeListener2> stateChangeListeners2 = new HashMap<IRequestStateChangeListener2, IRequestStateChangeListener2>();
	private HashMap<IRequestProgressListener, IRequestProgressListener> progressListeners = new HashMap<IRequestProgressListener, IRequestProgressListener>();
	private HashMap<IRequestRedirectionListener, IRequestRedirectionListener> redirectionListeners = new HashMap<IRequestRedirectionListener, IRequestRedirectionListener>();
	/**
	 * Tracks requests that are queued or running; entries are removed on completion, error, cancel
	 * or cancelAllRequests.
	 */
	private HashMap<Integer, Request> requestsById = new HashMap<Integer, Request>();
	private HashMap<String, Integer> requestIdsByKey = new HashMap<String, Integer>();
	
	/* constructor */
	private RequestManager(Context applicationContext, int defaultTimeout) {
	
		categoryHandler = new DefaultRequestCategoryHandler();
		executorService = new RequestExecutorService(categoryHandler);
		defaultSettingsHandler = new DefaultRequestSettingsHandler(applicationContext, defaultTimeout);
	}
		
	/**
	 * recuperer l'instance du singleton RequestManager
	 * @return l'instance
	 */
	public static RequestManager getInstance() {
		
		return instance;
	}
	
	/**
	 * initialiser le singleton RequestManager
	 * @param applicationContext le contexte de l'application
	 * @param defaultTimeout le temps de connexion par defaut
	 */
	public static void initialize(Context applicationContext, int defaultTimeout) {
		
		// A second call is ignored, so a later context or timeout has no effect.
		if (instance != null) {
			return;
		}
		
		// Keeps the application context rather than the caller's, so an Activity is not held for
		// the manager's lifetime.
		instance = new RequestManager(applicationContext.getApplicationContext(), defaultTimeout);
	}
	
	public void registerStateChangeListener(IRequestStateChangeListener2 l) {
		
		synchronized(stateChangeListeners2) {
			
			stateChangeListeners2.put(l, l);
		}
	}
	
	public void unregisterStateChangeListener(IRequestStateChangeListener2 l) {
		
		synchronized(stateChangeListeners2) {
			
			stateChangeListeners2.remove(l);
		}
	}
	
	/**
	 * enregistrer un ecouteur d'evenements de changement d'etat sur les requetes
	 * @param l l'ecouteur
	 */
	public void registerStateChangeListener(IRequestStateChangeListener l) {
		
		synchronized(stateChangeListeners) {
			
			stateChangeListeners.put(l, l);
		}
	}
	
	/**
	 * desenregistrer un ecouteur d'evenements de changement d'etat sur les requetes
	 * les evenements ne seront plus notifies a l'instance donnee
	 * @param l l'ecouteur
	 */
	public void unregisterStateChangeListener(IRequestStateChangeListener l) {
		
		synchronized(stateChangeListeners) {
			
			stateChangeListeners.remove(l);
		}
	}
	
	/**
	 * enregistrer un ecouteur de progression des telechargements
	 * @param l l'ecouteur
	 */
	public void registerProgressListener(IRequestProgressListener l) {
		
		synchronized(progressListeners) {
			
			progressListeners.put(l, l);
		}
	}
	
	/**
	 * unregister a progress listener
	 * the listener won't be notified of download progress anymore
	 * @param l the listener to unregister
	 */
	public void unregisterProgressListener(IRequestProgressListener l) {
		
		synchronized(progressListeners) {
			
			progressListeners.remove(l);
		}
	}
	
	/**
	 * register a redirection listener
	 * this listener will be able to accept/reject a redirection from a domain to another
	 * @param l the listener
	 */
	public void registerRedirectionListener(IRequestRedirectionListener l) {
		
		synchronized(redirectionListeners) {
			
			redirectionListeners.put(l, l);
		}
	}
	
	/**
	 * unregister a redirection listener
	 * the listener won't be able to accept/reject a redirection anymore
	 * @param l the listener
	 */
	public void unregisterRedirectionListener(IRequestRedirectionListener l) {
		
		synchronized(redirectionListeners) {
			
			redirectionListeners.remove(l);
		}
	}
	
	/**
	 * definir le gestionnaire de categories de requetes
	 * shuts down the previous requests executor service and replaces it
	 * @param h le gestionnaire de categories
	 */
	public synchronized void setCategoryHandler(RequestCategoryHandler h) {
		
		// The old executor is shut down before it is replaced; requests it still held are not
		// moved to the new one.
		if (categoryHandler != null && executorService != null) {
			
			executorService.shutdown();
		}
		
		categoryHandler = h;
		executorService = new RequestExecutorService(categoryHandler);
	}
	
	/**
	 * definir le gestionnaire de reglages par defaut des requetes
	 * @param h le gestionnaire de reglages
	 */
	public void setDefaultRequestSettingsHandler(RequestSettingsHandler h) {
		
		defaultSettingsHandler = h;
	}
	
	/**
	 * recuperer le gestionnaire de categorie de requetes
	 * @return le gestionnaire de categories de requetes
	 */
	public synchronized RequestCategoryHandler getCurrentCategoryHandler() {
		
		return categoryHandler;
	}
	
	/**
	 * Rebinds callbacks to the calling thread's Looper; only used when onlyOneThreadForCallbacks
	 * is true.
	 */
	public void useCurrentThreadForCallbacks() {
		
		callbackHandler = new Handler();
	}
	
	/**
	 * to be used to merge callbacks to only one thread, be it the main thread
	 * or any other thread that has a Looper
	 * @param b true to use only one thread for callbacks (false by default)
	 */
	public void useOnlyOneThreadForCallbacks(boolean b) {
		
		onlyOneThreadForCallbacks = b;
	}
	
	/**
	 * ajouter une requete HTTP
	 * @param key la cle de requete utilisee pour controler les doublons
	 * les doublons sont bases sur la combinaison URL + cle
	 * @param url l'URL cible
	 * @param method la methode HTTP a utiliser
	 * @param postData les donnees en POST (optionnel)
	 * @param category la categorie utilisee, par defaut la categorie par defaut
	 * @param requestSettingsHandler le gestionnaire de reglages
	 * @param forceNew true to force the request to go, even if there
	 * is already a request with the same key & url
	 * @return l'identifiant de requete
	 */
	public int addRequest(String key, String url, int method, byte[] postData, int category,
						RequestSettingsHandler requestSettingsHandler, boolean forceNew, HashMap<String, String> headers) {
		
		// synchronise pour l'identifiant
		synchronized(this) {
			
			// Returns -1 when the category id is unknown or no settings handler is given; no
			// request is created.
			RequestCategory cat = categoryHandler.getCategoryWithId(category);
		
			if (cat == null || requestSettingsHandler == null) {
				
				return -1;
			}
			
			// creation
			Request r;
			
			synchronized(this) {
				
				// Without forceNew, an existing url+key returns the earlier id. With forceNew the
				// index is overwritten, so only the newest id is found by key afterwards.
				if (requestIdsByKey.containsKey(url + key) && !forceNew) {
				
					return requestIdsByKey.get(url + key);
				}
				
				// The manager passes itself as the redirect or progress listener only when the
				// settings enable them, so the fan-out methods below are never called otherwise.
				r = new Request(key, url, method, postData, cat, requestSettingsHandler, this,
								requestSettingsHandler.isRedirectListenerEnabled() ? this : null,
								requestSettingsHandler.isProgressListenerEnabled() ? this : null, headers);
				if (requestSettingsHandler.getCredentials() != null) {
				    r.setCredentialsProviders(requestSettingsHandler.getCredentials());
				}
	
				// Both maps are filled under the same lock so lookups by id and by url+key stay
				// consistent.
				requestsById.put(r.getId(), r);
				requestIdsByKey.put(url + key, r.getId());
			}
			
			// ajout au gestionnaire de requetes associe
			executorService.addRequest(r);
			
			// retourner l'id
			return r.getId();
		}
	}
	
	/**
	 * ajouter une requete HTTP GET
	 * @param key la cle utilisee (nom)
	 * @param url l'URL utilisee
	 * @return l'id de requete
	 */
	public int addRequest(String key, String url) {
		
		return addRequest(key, url, 0, null);
	}
	
	/**
	 * ajouter une requete HTTP GET ou POST
	 * @param key la cle utilisee (nom)
	 * @param url l'URL utilisee
	 * @param method la methode HTTP
	 * @param postData les donnees en POST si la methode est POST
	 * @return l'id de requete
	 */
	public int addRequest(String key, String url, int method, byte[] postData) {
	
		// Uses the default category and defaultSettingsHandler, with forceNew false.
		return addRequest(key, url, method, postData, categoryHandler.getDefaultCategoryId());
	}
	
	public int addRequest(String key, String url, int method, byte[] postData, boolean forceNew) {
		
		return addRequest(key, url, method, postData, categoryHandler.getDefaultCategoryId(), defaultSettingsHandler, forceNew, null);
	}
	
	public int addRequest(String key, String url, int method, byte[] postData, int category, HashMap<String, String> headers) {
		
		return addRequest(key, url, method, postData, category, defaultSettingsHandler, false, headers);
	}
	
	public int addRequest(String key, String url, int method, byte[] postData, int category) {
		
		return addRequest(key, url, method, postData, category, defaultSettingsHandler, false, null);
	}
	
	public int addRequest(String key, String url, int method, byte[] postData,
							DefaultRequestSettingsHandler requestSettingsHandler, boolean forceNew, HashMap<String, String> headers) {
		
		// The headers argument is forwarded with the default category.
		return addRequest(key, url, method, postData, categoryHandler.getDefaultCategoryId(), requestSettingsHandler, forceNew, headers);
	}
	
	/**
	 * annuler toutes les requetes en cours ou en attente
	 * @param keepStartedRequests si true ne stoppe que les requetes en attente
	 * @param interruptStartedRequests if true interrupt started threads
	 */
	public void cancelAllRequests(boolean keepStartedRequests, boolean interruptStartedRequests) {
		
		// The executor queue is always cleared, whatever keepStartedRequests says.
		executorService.cancelAllRequests(false);
		
		synchronized(this) {
			
			// Iterates over a copy so cancel callbacks that remove entries do not disturb the
			// loop.
			ArrayList<Request> l = new ArrayList<Request>(requestsById.values());
			
			for (Request r : l) {

				synchronized (r) {
					// Status 0 requests are skipped here, since the executor cancel above already
					// dropped them; only non-zero ones are cancelled, and only when
					// keepStartedRequests is false.
					if (keepStartedRequests == false && r.getRequestStatus() != 0) {

						r.cancel(interruptStartedRequests);
					}
				}
			}
			
			// Both maps are cleared even for requests left running, so their later state changes
			// find nothing to remove.
			requestsById.clear();
			requestIdsByKey.clear();
		}
	}
	
	/**
	 * stopper la requete donnee
	 * @param id l'identifiant de requete
	 * @param keepStartedRequest if true do not try to stop a request that
	 * has started
	 * @param interruptConnection true to try to interrupt the thread
	 * @return always false
	 */
	public boolean cancelRequest(int id, boolean keepStartedRequest, boolean interruptConnection) {
		
		Request r;
		
		synchronized(this) {
			
			// Removing from both maps first means a later addRequest with the same url+key creates
			// a new request.
			r = requestsById.remove(id);
			
			if (r == null) {
				
				return false;
			}
			
			requestIdsByKey.remove(r.getUrl() + r.getName());
		}
		
		synchronized(r) {
			
			executorService.cancelRequest(id, false);
			
			// A status 0 request is marked with status 4, which reaches onRequestStateChanged and
			// reports a cancellation to listeners.
			if (r.getRequestStatus() == 0) {
				
				r.changeStatus(4);
				return false;
			}
			
			if (keepStartedRequest == false) {
				
				try {
				    
					r.cancel(interruptConnection);
				}
				catch (Exception e) {
				    
					e.printStackTrace();
				}
			}
			
			// Every path returns false, found or not.
			return false;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		
		super.finalize();
	}

	@Override
	public void onRequestStateChanged(final Request r, int newState) {
		
		RQMLog.d("RequestManager", "request status changed to " + newState);
		// States handled: 1 started, 2 complete, 3 error, 4 cancelled; any other value is ignored.
		switch(newState) {
		
			case 3:
				
				// Terminal states drop the request from both maps before listeners are told, so a
				// listener may re-add the same url+key and get a new request.
				synchronized (this) {
					
					requestsById.remove(r.getId());
					requestIdsByKey.remove(r.getUrl() + r.getName());
				}
			
				if (onlyOneThreadForCallbacks) {
					
					// The request object is captured and read when the Runnable runs, so the
					// values passed are those at that later time.
					callbackHandler.post(new Runnable() {

						@Override
						public void run() {
							
							// Listeners are copied under the map lock and called outside it, so a
							// callback may register or unregister without deadlock or concurrent
							// modification.
							ArrayList<IRequestStateChangeListener> l;
							synchronized(stateChangeListeners) {
								
								l = new ArrayList<IRequestStateChangeListener>(stateChangeListeners.values());
							}
							for (IRequestStateChangeListener i : l) {
								
								// Each listener is isolated; an exception in one does not stop the
								// others.
								try {
									
									i.onRequestError(r.getId(), r.getRequestError(),
											r.getRequestErrorMessage(), r.getResponseBytes(),
											r.getResponseHeaders());
								}
								catch (Exception e) {
									
									e.printStackTrace();
								}
							}
							
							ArrayList<IRequestStateChangeListener2> l2;
							synchronized(stateChangeListeners2) {
								
								l2 = new ArrayList<IRequestStateChangeListener2>(stateChangeListeners2.values());
							}
							for (IRequestStateChangeListener2 i2 : l2) {
								
								try {
									
									i2.onRequestError(r.getId(), r.getRequestError(),
											r.getRequestErrorMessage(), r.getResponseBytes(),
											r.getResponseHeaders(), r);
								}
								catch (Exception e) {
									
									e.printStackTrace();
								}
							}
						}
					});
				}
				else {
					
					ArrayList<IRequestStateChangeListener> l;
					synchronized(stateChangeListeners) {
						
						l = new ArrayList<IRequestStateChangeListener>(stateChangeListeners.values());
					}
					for (IRequestStateChangeListener i : l) {
						
						try {
							
							i.onRequestError(r.getId(), r.getRequestError(),
									r.getRequestErrorMessage(), r.getResponseBytes(),
									r.getResponseHeaders());
						}
						catch (Exception e) {
							
							e.printStackTrace();
						}
					}
					
					ArrayList<IRequestStateChangeListener2> l2;
					synchronized(stateChangeListeners2) {
						
						l2 = new ArrayList<IRequestStateChangeListener2>(stateChangeListeners2.values());
					}
					for (IRequestStateChangeListener2 i2 : l2) {
						
						try {
							
							i2.onRequestError(r.getId(), r.getRequestError(),
									r.getRequestErrorMessage(), r.getResponseBytes(),
									r.getResponseHeaders(), r);
						}
						catch (Exception e) {
							
							e.printStackTrace();
						}
					}
				}
				
				break;
				
			case 4:
				
				synchronized (this) {
					
					requestsById.remove(r.getId());
					requestIdsByKey.remove(r.getUrl() + r.getName());
				}
			
				if (onlyOneThreadForCallbacks) {
					
					callbackHandler.post(new Runnable() {

						@Override
						public void run() {
							
							ArrayList<IRequestStateChangeListener> l;
							synchronized(stateChangeListeners) {
								
								l = new ArrayList<IRequestStateChangeListener>(stateChangeListeners.values());
							}
							for (IRequestStateChangeListener i : l) {
								
								try {
									
									// The error code and message are fixed for cancellation,
									// whatever the request recorded.
									i.onRequestError(r.getId(), RequestErrors.CANCELLED,
											"cancelled by user", r.getResponseBytes(),
											r.getResponseHeaders());
								}
								catch (Exception e) {
									
									e.printStackTrace();
								}
							}
							
							ArrayList<IRequestStateChangeListener2> l2;
							synchronized(stateChangeListeners2) {
								
								l2 = new ArrayList<IRequestStateChangeListener2>(stateChangeListeners2.values());
							}
							for (IRequestStateChangeListener2 i2 : l2) {
								
								try {
									
									i2.onRequestError(r.getId(), RequestErrors.CANCELLED,
											"cancelled by user", r.getResponseBytes(),
											r.getResponseHeaders(), r);
								}
								catch (Exception e) {
									
									e.printStackTrace();
								}
							}
						}
					});
				}
				else {
					
					ArrayList<IRequestStateChangeListener> l;
					synchronized(stateChangeListeners) {
						
						l = new ArrayList<IRequestStateChangeListener>(stateChangeListeners.values());
					}
					for (IRequestStateChangeListener i : l) {
						
						try {
							
							i.onRequestError(r.getId(), RequestErrors.CANCELLED,
									"cancelled by user", r.getResponseBytes(),
									r.getResponseHeaders());
						}
						catch (Exception e) {
							
							e.printStackTrace();
						}
					}
					
					ArrayList<IRequestStateChangeListener2> l2;
					synchronized(stateChangeListeners2) {
						
						l2 = new ArrayList<IRequestStateChangeListener2>(stateChangeListeners2.values());
					}
					for (IRequestStateChangeListener2 i2 : l2) {
						
						try {
							
							i2.onRequestError(r.getId(), RequestErrors.CANCELLED,
									"cancelled by user", r.getResponseBytes(),
									r.getResponseHeaders(), r);
						}
						catch (Exception e) {
							
							e.printStackTrace();
						}
					}
				}
				
				break;
				
			case 2:
				
				synchronized (this) {
					
					requestsById.remove(r.getId());
					requestIdsByKey.remove(r.getUrl() + r.getName());
				}
			
				if (onlyOneThreadForCallbacks) {
					
					callbackHandler.post(new Runnable() {

						@Override
						public void run() {
							
							ArrayList<IRequestStateChangeListener> l;
							synchronized(stateChangeListeners) {
									
								l = new ArrayList<IRequestStateChangeListener>(stateChangeListeners.values());
							}
							for (IRequestStateChangeListener i : l) {
								
								try {
										
                                    i.onRequestComplete(r.getId(), r.getResponseBytes(), r.getFilePath(), r.getResponseHeaders());
								}
								catch (Exception e) {
									
									e.printStackTrace();
								}
							}
							
							ArrayList<IRequestStateChangeListener2> l2;
							synchronized(stateChangeListeners2) {
									
								l2 = new ArrayList<IRequestStateChangeListener2>(stateChangeListeners2.values());
							}
							for (IRequestStateChangeListener2 i2 : l2) {
								
								try {
									
                                    i2.onRequestComplete(r.getId(), r.getResponseBytes(), r.getFilePath(), r.getResponseHeaders(), r);
								}
								catch (Exception e) {
									
									e.printStackTrace();
								}
							}
						}
					});
				}
				else {
					
					ArrayList<IRequestStateChangeListener> l;
					synchronized(stateChangeListeners) {
							
						l = new ArrayList<IRequestStateChangeListener>(stateChangeListeners.values());
					}
					for (IRequestStateChangeListener i : l) {
						
						// Null entries are skipped only on this direct path; the posted path has
						// no such check.
						if (i == null) continue;
						try {
								
                            i.onRequestComplete(r.getId(), r.getResponseBytes(), r.getFilePath(), r.getResponseHeaders());
						}
						catch (Exception e) {
							
							e.printStackTrace();
						}
					}
					
					ArrayList<IRequestStateChangeListener2> l2;
					synchronized(stateChangeListeners2) {
							
						l2 = new ArrayList<IRequestStateChangeListener2>(stateChangeListeners2.values());
						RQMLog.d("RequestManager", "requestComplete, " + l2.size() + " listeners (new prototype)");
					}
					for (IRequestStateChangeListener2 i2 : l2) {
						
						if (i2 == null) continue;
						try {
							
                            i2.onRequestComplete(r.getId(), r.getResponseBytes(), r.getFilePath(), r.getResponseHeaders(), r);
						}
						catch (Exception e) {
							
							e.printStackTrace();
						}
					}
				}
				
				break;
				
			case 1:
				
				if (onlyOneThreadForCallbacks) {
					
					callbackHandler.post(new Runnable() {

						@Override
						public synchronized void run() {
							
							ArrayList<IRequestStateChangeListener> l;
							synchronized(stateChangeListeners) {
								
								l = new ArrayList<IRequestStateChangeListener>(stateChangeListeners.values());
							}
							for (IRequestStateChangeListener i : l) {
								
								try {
									
									i.onRequestStarted(r.getId(), r.getFilePath());
								}
								catch (Exception e) {
									
									e.printStackTrace();
								}
							}
							
							ArrayList<IRequestStateChangeListener2> l2;
							synchronized(stateChangeListeners2) {
								
								l2 = new ArrayList<IRequestStateChangeListener2>(stateChangeListeners2.values());
							}
							for (IRequestStateChangeListener2 i2 : l2) {
								
								try {
									
									i2.onRequestStarted(r.getId(), r.getFilePath());
								}
								catch (Exception e) {
									
									e.printStackTrace();
								}
							}
						}
					});
				}
				else {
					
					ArrayList<IRequestStateChangeListener> l;
					synchronized(stateChangeListeners) {
						
						l = new ArrayList<IRequestStateChangeListener>(stateChangeListeners.values());
					}
				
					for (IRequestStateChangeListener i : l) {
						
						try {
							
							i.onRequestStarted(r.getId(), r.getFilePath());
						}
						catch (Exception e) {
							
							e.printStackTrace();
						}
					}
					
					ArrayList<IRequestStateChangeListener2> l2;
					synchronized(stateChangeListeners2) {
						
						l2 = new ArrayList<IRequestStateChangeListener2>(stateChangeListeners2.values());
					}
				
					for (IRequestStateChangeListener2 i2 : l2) {
						
						try {
							
							i2.onRequestStarted(r.getId(), r.getFilePath());
						}
						catch (Exception e) {
							
							e.printStackTrace();
						}
					}
				}
				
				break;
				
			default: break;
		}
	}

	@Override
	public int onProgressChanged(final int requestId, final long downloadedBytes, final long totalBytes) {
		
		ArrayList<IRequestProgressListener> l;
		synchronized(progressListeners) {
			
			if (progressListeners.isEmpty()) {
				
				return -1;
			}
			
			l = new ArrayList<IRequestProgressListener>(progressListeners.values());
		}
		
		int completed = -1;
		for (IRequestProgressListener i : l) {
		
			// Unlike the state callbacks, an exception here is not caught and stops the remaining
			// listeners.
			int res = i.onProgressChanged(requestId, downloadedBytes, totalBytes);
			if (res >= 0) {
				completed = res;
			}
		}
		return completed;
	}
    @Override
    public boolean onRedirectionPossible(final int requestId, final int location, final String url) {
    	
    	ArrayList<IRequestRedirectionListener> l;
    	synchronized(redirectionListeners) {
    		
    		if(redirectionListeners.isEmpty()) {
    			
    			return true;
    		}
    		
    		l = new ArrayList<IRequestRedirectionListener>(redirectionListeners.values());
    		RQMLog.d("RequestManager", "there are " + l.size() + " redirection listeners");
    	}
    	
    	boolean redirect = true;
    	for (IRequestRedirectionListener i : l) {
    		
    		redirect = i.onRedirectionPossible(requestId, location, url);
    		if (redirect == false) {
    			
    			return false;
    		}
    	}
    	
    	return true;
    }
	
}
