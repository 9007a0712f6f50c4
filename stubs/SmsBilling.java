/**
 * Stand-in for the SMS billing service that charged for each paid product. The service is not
 * rebuilt: this stand-in always answers unpaid. Only test code may put another service in its
 * place.
 */
public class SmsBilling
{
  static SmsBilling service = new SmsBilling();

  /** Asks the service to charge for product id; true means paid. */
  public boolean charge(int id) {
    return false;
  }
}
