/*
 * Static predicates that classify a transmission route.
 */
package de.drariren.gcf.csl.pruefvermerk;

import de.drariren.gcf.csl.vhn.Uebermittlungsweg;
import de.drariren.gcf.csl.vhn.UebermittlungswegTyp;
import de.drariren.gcf.csl.vhn.VhnTyp;

public class UebermittlungswegUtil
{

  private UebermittlungswegUtil()
  {
    throw new IllegalStateException( "Utility class" );
  }

  public static boolean isVHN(Uebermittlungsweg uebermittlungsweg)
  {
    // A route counts as VHN when it is non-null and its type is anything other than DEFAULT.
    return null != uebermittlungsweg && UebermittlungswegTyp.DEFAULT != uebermittlungsweg.getUebermittlungswegTyp();
  }

  public static boolean isDeMail(Uebermittlungsweg uebermittlungsweg)
  {
    // The VHN check runs first, which also guards the getVhnTyp call against a null route.
    return isVHN( uebermittlungsweg ) && uebermittlungsweg.getVhnTyp() == VhnTyp.DE_MAIL;
  }

}
