package EDU.pelrivia.CoCompose.util;

/**
Any object implementing this interface can receive messages and errors.
The actual implementation may differ in the channel it uses to
distribute the messages. That is, ErrorReporter unifies all possible
ways of error- and information handling. Note that these are not by
default synchronized methods: the implementations may decide whether
to synchronize them.
*/
public
interface ErrorReporter
{
   /**
   Any error thrown by the executing objects will be caught, and
   reported by this method. Note that implementations
   might ignore the report call until they either have a full
   queue, or until certain time has passed.
   @param cex The error to be reported.
   */
   public void
   reportError(CoComposeException cex);

   /**
   Think of this method as a general, non-critical
   message/notification mechanism. A message can be of any
   type, and may or may not imply something special.
   @param message The message to be notified.
   */
   public void
   notify(Object message);
}
