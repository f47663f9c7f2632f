/*
 * Parses the JSON config read from assets into a channel, a key and a list of charge items, once
 * per process. The constructor reads and parses the text, and getters return the parsed fields. If
 * parsing fails, a warning dialog is shown and the fields are left null.
 */
package com.lorlelio.LtPaySdk2.models;

import android.content.Context;

import com.lorlelio.LtPaySdk2.util.LtGetAssetUtil;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LtChageDatas {
	
	private static LtChageDatas instance = null;
	
	private Context context;
	public class ChargeItem{
		
		public ChargeItem(JSONObject jsonObject)
		{
			try
			{
				// A missing key throws at that field, so later fields stay null, a dialog is
				// shown, and the half-filled item is still added to the list.
				point_id = jsonObject.getString("point_id").trim();
				productId = jsonObject.getString("productId").trim();
				price = jsonObject.getString("price").trim();
				price_currency_code = jsonObject.getString("price_currency_code").trim();
				title = jsonObject.getString("title").trim();
				description = jsonObject.getString("description").trim();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				LtGetAssetUtil.getInstance().showAlertDialog(context,"配置文件错误，缺少数据，请检查");
			}
		}
		
		public String point_id;
		public String productId;
		public String price;
		public String price_currency_code;
		public String title;
		public String description;
		
	}
	
	/**
	 * 渠道
	 */
	private String channel;
	
	/**
	 * 密钥
	 */
	private String gpKey;
	
	/**
	 * 商品信息集合
	 */
	private ArrayList<ChargeItem> itemList = null;
	
	private LtChageDatas(Context context)
	{
		// This must be set before parsing, because ChargeItem's error dialog uses this context.
		this.context = context;
		String jsonStr = LtGetAssetUtil.getInstance().readFromAssets(context);
		JSONObject jsonObject;
		try
		{
			jsonObject = new JSONObject(jsonStr);
			
			if(jsonObject.has("Channel"))
			{
				channel = jsonObject.getString("Channel").trim();
			}
			if(jsonObject.has("gpKey"))
			{
				gpKey = ((String) jsonObject.getString("gpKey"));
				// Strips all whitespace, including inner spaces and line breaks; for example "ab
				// c\n" becomes "abc".
				gpKey = Pattern.compile("\\s*|\t|\r|\n").matcher(gpKey).replaceAll("");
			}
			if(jsonObject.has("gpGoodsData"))
			{
				JSONArray jsonArray = jsonObject.getJSONArray("gpGoodsData");
				if(jsonArray!=null)
				{
					// An empty array leaves itemList null rather than an empty list.
					if(jsonArray.length()>0)
					{
						itemList = new ArrayList<ChargeItem>();
						for(int i=0;i<jsonArray.length();i++)
						{
							itemList.add(new ChargeItem(jsonArray.getJSONObject(i)));
						}
					}
				}
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			LtGetAssetUtil.getInstance().showAlertDialog(context,"配置文件错误，格式不对，请检查");
		}
	}

	public static LtChageDatas getInstance(Context context)
	{
		if(instance == null)
		{
			// Only the first caller's context is kept; contexts passed later are ignored.
			instance = new LtChageDatas(context);
		}
		return instance;
	}

	public String getChannel() {
		return channel;
	}

	public String getGpKey() {
		return gpKey;
	}

	public ArrayList<ChargeItem> getItemList() {
		return itemList;
	}
	
	
}
