/*
 * Builds one JSON request per server action and sends it through WebserviceWrapper, or through
 * WebserviceSyncWrapper for sync, with each call overriding onSuccess to turn the reply into the
 * responder's result type. Every method puts "action" and "deviceId" first. If building the
 * request throws, it reports UKNOWN_EXCEPTION to the responder at once and sends nothing. Network
 * failures and server error lists reach the responder through the wrapper, and a reply with
 * missing or wrongly typed fields is reported as PROTOCOL_EXCEPTION. Calls return at once, and
 * results arrive later through the responder.
 */
package com.zenrorel.web.service;

import android.content.Context;

import com.zenrorel.DeviceInfo;
import com.zenrorel.LogMy;
import com.zenrorel.web.JsonSyncManager;
import com.zenrorel.web.datamodel.ChildProfileData;
import com.zenrorel.web.datamodel.ParentProfileData;
import com.zenrorel.web.responder.WebserviceResponder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebMethods {

	/**
	 * Passed to every wrapper and WebService this class creates; WebService uses it when recording
	 * socket failures.
	 */
	Context context;
	
	public WebMethods(Context context) {
		this.context = context;
	}

	public void parentLoadData(String device_id, final WebserviceResponder<ParentProfileData> responder) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", "getUserProfile");
			json.put("deviceId", device_id);
		} catch (JSONException e) {
			e.printStackTrace();
			responder.processError(WebserviceError.UKNOWN_EXCEPTION);
			return;
		}
		WebserviceWrapper service = new WebserviceWrapper(json, responder, context) {			
			@Override
			protected void onSuccess(JSONObject jsonData) {
				try {
					// Reads emailVerified and email straight from the "data" object; only these
					// two profile fields are set.
					ParentProfileData data = new ParentProfileData();
					data.setEmailVerified(jsonData.getBoolean("emailVerified"));
					data.setEmail(jsonData.getString("email"));
					responder.processSuccess(data);
				} catch (JSONException e) {
					responder.processError(WebserviceError.PROTOCOL_EXCEPTION);					
				}
			}			
		};
		service.execute();
	}

	public void parentLogin(String device_id, String email, String password, final WebserviceResponder<ParentProfileData> responder) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", "loginUser");
			json.put("deviceId", device_id);
			json.put("email", email);
			json.put("pass", password);
			// deviceName goes with login and registration but not with updateUser.
			json.put("deviceName", DeviceInfo.getDeviceName());
		} catch (JSONException e) {
			e.printStackTrace();
			responder.processError(WebserviceError.UKNOWN_EXCEPTION);
			return;
		}
		WebserviceWrapper service = new WebserviceWrapper(json, responder, context) {			
			@Override
			protected void onSuccess(JSONObject jsonData) {
				try {
					// Unlike parentLoadData, the flag sits in a nested "userData" object and no
					// email is copied, so the returned profile carries only emailVerified.
					JSONObject jsonUserData = jsonData.getJSONObject("userData");
					ParentProfileData data = new ParentProfileData();
					data.setEmailVerified(jsonUserData.getBoolean("emailVerified"));
					responder.processSuccess(data);
				} catch (JSONException e) {
					responder.processError(WebserviceError.PROTOCOL_EXCEPTION);					
				}
			}			
		};
		service.execute();
	}

	public void parentRegister(String device_id, String email, String password, final WebserviceResponder<ParentProfileData> responder) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", "registerUser");
			json.put("deviceId", device_id);
			json.put("email", email);
			json.put("pass", password);
			json.put("deviceName", DeviceInfo.getDeviceName());
		} catch (JSONException e) {
			e.printStackTrace();
			responder.processError(WebserviceError.UKNOWN_EXCEPTION);
			return;
		}
		WebserviceWrapper service = new WebserviceWrapper(json, responder, context) {			
			@Override
			protected void onSuccess(JSONObject jsonData) {
				// The registration reply body is not read, and success is signalled with null, so
				// the responder must not dereference the result.
				responder.processSuccess(null);
			}			
		};
		service.execute();
	}

	public void parentUpdateData(String device_id, String email, String oldPassword, String newPassword, final WebserviceResponder<ParentProfileData> responder) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", "updateUser");
			json.put("deviceId", device_id);
			json.put("email", email);
			// Both old and new passwords travel in the request; WebService masks pass, oldPass and
			// newPass when logging it.
			json.put("oldPass", oldPassword);
			json.put("newPass", newPassword);
		} catch (JSONException e) {
			e.printStackTrace();
			responder.processError(WebserviceError.UKNOWN_EXCEPTION);
			return;
		}
		WebserviceWrapper service = new WebserviceWrapper(json, responder, context) {			
			@Override
			protected void onSuccess(JSONObject jsonData) {
				try {
					JSONObject jsonUserData = jsonData.getJSONObject("userData");
					ParentProfileData data = new ParentProfileData();
					data.setEmailVerified(jsonUserData.getBoolean("emailVerified"));
					responder.processSuccess(data);
				} catch (JSONException e) {
					responder.processError(WebserviceError.PROTOCOL_EXCEPTION);					
				}
			}			
		};
		service.execute();
	}

	public void forgotPasswordRequest(String device_id, final WebserviceResponder<String> responder) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", "forgotPassword");
			json.put("deviceId", device_id);
		} catch (JSONException e) {
			e.printStackTrace();
			responder.processError(WebserviceError.UKNOWN_EXCEPTION);
			return;
		}
		WebserviceWrapper service = new WebserviceWrapper(json, responder, context) {			
			@Override
			protected void onSuccess(JSONObject jsonData) {
				// An absent email key still counts as success and yields an empty string rather
				// than PROTOCOL_EXCEPTION.
				responder.processSuccess(jsonData.optString("email", ""));			
			}			
		};
		service.execute();
	}
	
	public void childLoadData(String device_id, final WebserviceResponder<ChildProfileData> responder) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", "getChildProfile");
			json.put("deviceId", device_id);
		} catch (JSONException e) {
			e.printStackTrace();
			responder.processError(WebserviceError.UKNOWN_EXCEPTION);
			return;
		}
		WebserviceWrapper service = new WebserviceWrapper(json, responder, context) {			
			@Override
			protected void onSuccess(JSONObject jsonData) {
				try {
					JSONObject jsonUserData = jsonData.getJSONObject("userData");
					// The grade list is a sibling of userData inside "data", not part of it.
					JSONArray jsonGradesData = jsonData.getJSONArray("gradeData");
					ChildProfileData data = new ChildProfileData();
					data.setChildName(jsonUserData.getString("childName"));
					data.setGradeId(jsonUserData.getInt("gradeId"));
					data.setQuestionsToAsk(jsonUserData.getInt("questionsToAsk"));
					data.setEmergencyNumber(jsonUserData.getString("emergencyNumber"));
					// Grades are added in array order, so [{id:1,name:"A"},{id:2,name:"B"}] yields
					// entry 1 then entry 2. An empty array never calls addGradeData and leaves the
					// list null. Any entry missing id or name aborts the whole load with
					// PROTOCOL_EXCEPTION.
					for(int i = 0; i < jsonGradesData.length(); i++) {
						data.addGradeData(jsonGradesData.getJSONObject(i).getInt("id"), jsonGradesData.getJSONObject(i).getString("name"));
					}
					responder.processSuccess(data);
				} catch (JSONException e) {
					responder.processError(WebserviceError.PROTOCOL_EXCEPTION);					
				}
			}			
		};
		service.execute();
	}

	public void childUpdateData(String device_id, ChildProfileData outgoingData, final WebserviceResponder<ChildProfileData> responder) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", "saveChildProfile");
			json.put("deviceId", device_id);
			// Only the four scalar fields are sent; the grade list in outgoingData is not part of
			// the request.
			json.put("childName", outgoingData.getChildName());
			json.put("gradeId", outgoingData.getGradeId());
			json.put("questionsToAsk", outgoingData.getQuestionsToAsk());
			json.put("emergencyNumber", outgoingData.getEmergencyNumber());
		} catch (JSONException e) {
			e.printStackTrace();
			responder.processError(WebserviceError.UKNOWN_EXCEPTION);
			return;
		}
		WebserviceWrapper service = new WebserviceWrapper(json, responder, context) {			
			@Override
			protected void onSuccess(JSONObject jsonData) {
				// The save reply is not parsed, and success carries null rather than the saved
				// profile.
				responder.processSuccess(null);
			}			
		};
		service.execute();
	}	
	
	/**
	 * Default responder for justSync that only logs the outcome and passes nothing back.
	 */
	public static class SyncDataResponder extends WebserviceResponder<Object> {
		@Override
		protected void onSuccess(Object responseData) {
    		LogMy.i("SYNC", "Sync complete.");			
		}
		@Override
		protected void onErrors(List errors) {
    		LogMy.e("LOCKING SERVICE", "Errors during sync...");			
		}
	}

	// A null responder is replaced by a default SyncDataResponder that only logs the outcome
	public void justSync(String device_id, final SyncDataResponder responder) {
		JSONObject json = new JSONObject();
        // Created per call. The same manager supplies the outgoing payload before sending and
        // consumes the incoming one in onSuccess.
        final JsonSyncManager syncManager = new JsonSyncManager(context);
        final SyncDataResponder syncResponder;
        if(responder == null) syncResponder = new SyncDataResponder();
        else syncResponder = responder;
		try {
            json.put("action", "sync");
			json.put("deviceId", device_id);
			// The outgoing payload is collected here, before the request is sent, and goes out as
			// the "sync" field.
			json.put("sync", syncManager.getOutgoingSyncData());
		} catch (JSONException e) {
			e.printStackTrace();
            if(syncResponder != null) syncResponder.processError(WebserviceError.UKNOWN_EXCEPTION);
			return;
		}
		WebserviceSyncWrapper service = new WebserviceSyncWrapper(json, syncResponder) {
			@Override
			protected void onSuccess(JSONObject jsonSyncDataIncoming) {
                // A reply without a "sync" object skips local processing but still reports
                // success.
                if(jsonSyncDataIncoming != null) syncManager.processIncomingSyncData(jsonSyncDataIncoming);
                // Success is reported only after processIncomingSyncData returns, so the responder
                // sees local data already updated.
                if(syncResponder != null) syncResponder.processSuccess(null);
			}
		};
		service.execute();
	}	


	/**
	 * Handles replies the same way as WebserviceWrapper, except that the payload is taken from the
	 * "sync" key instead of "data". As an inner class, it uses this WebMethods' context.
	 */
	public class WebserviceSyncWrapper {
	    private WebService service;

	    public WebserviceSyncWrapper(JSONObject json, final WebserviceResponder responder) {
	        service = new WebService(json, context) {
	            @Override
	            protected void onSuccess(String result) {
	                JSONObject jsonResult;
					try {
						jsonResult = new JSONObject(result);
		                // A reply with an "error" key is treated as a failure whatever else it
		                // holds, and each array entry becomes a WebserviceError.
		                if(jsonResult.has("error")) {
		                	responder.processErrors(processErrorsFromJSONArray(jsonResult.getJSONArray("error")));
		                } else {
		                    WebserviceSyncWrapper.this.onSuccess(jsonResult.optJSONObject("sync"));
		                }
					} catch (JSONException e) {
						// Reached for unparsable text, an "error" value that is not an array, or
						// entries lacking id or descr.
						e.printStackTrace();
						responder.processError(WebserviceError.PROTOCOL_EXCEPTION);
					}
	                
	            }

	            @Override
	            protected void onError(WebserviceError error) {
	                responder.processError(error);
	            }
	        };
	    }

	    protected void execute() {
	        service.execute();
	    }

	    /**
	     * Hook overridden by justSync; the default ignores the payload.
	     */
	    protected void onSuccess(JSONObject data) {
	    }

	    /**
	     * Any malformed entry throws out of the loop, so the caller reports PROTOCOL_EXCEPTION
	     * instead of a partial list.
	     */
	    private List<WebserviceError> processErrorsFromJSONArray(JSONArray jsonErrors) throws JSONException {
	    	List<WebserviceError> errors = new ArrayList<WebserviceError>();
            for(int i = 0; i < jsonErrors.length(); i++) {
            	errors.add(webserviceErrorFromJson(jsonErrors.getJSONObject(i)));
            }
            return errors;
	    }

	    private WebserviceError webserviceErrorFromJson(JSONObject jsonError) throws JSONException {
	        return new WebserviceError(jsonError.getInt("id"), jsonError.getString("descr"));
	    }
	}
}
