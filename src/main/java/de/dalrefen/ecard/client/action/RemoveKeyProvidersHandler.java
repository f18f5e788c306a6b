package de.dalrefen.ecard.client.action;

/**
 * The handler for removing key providers.
 */
public interface RemoveKeyProvidersHandler
{
   /**
    * Remove all selected providers.
    */
   void removeSelectedKeyProviders();
}
