/*
 * Checks email and mobile input and reports each as an ItemState, through one shared instance
 * created on its first request.
 */
package au.com.belverex.utils;

import android.util.Patterns;

import au.com.belverex.AppConstants;
import au.com.belverex.type.ItemState;

public class ValidateUtil {

    private static ValidateUtil instance;

    private ValidateUtil()
    {

    }

    public static ValidateUtil getInstance()
    {
        if(instance == null)
            instance = new ValidateUtil();

        return instance;
    }

    public ItemState isEmailValid(String email)
    {
        ItemState itemState;
        // An empty email is reported as Required, while an empty mobile below is accepted as
        // Valid.
        if(ObjectUtil.isNullOrEmpty(email))
            itemState = ItemState.Required;
        else
            itemState = Patterns.EMAIL_ADDRESS.matcher(email).matches() ? ItemState.Valid : ItemState.Invalid;

        return itemState;
    }

    public ItemState isMobileValid(String mobile)
    {
        ItemState itemState;
        if(ObjectUtil.isNullOrEmpty(mobile))
            itemState = ItemState.Valid;
        else if(mobile.startsWith(AppConstants.VALUE_PHONE_NUMBER_PREFIX))
        {
            // Any length other than the configured one, longer or shorter, is reported as
            // MinimumLength; the prefix is checked first, and a wrong prefix is reported as
            // StartWith.
            if(mobile.length() != AppConstants.VALUE_PHONE_NUMBER_LENGTH)
            {
                itemState = ItemState.MinimumLength;
            }
            else
                itemState = ItemState.Valid;
        }
        else
            itemState = ItemState.StartWith;

        return itemState;
    }

}
